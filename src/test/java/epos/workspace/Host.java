package epos.workspace;

import java.io.File;
import java.nio.file.Files;

import org.java.plugin.PluginController;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

/**
 * Plays the host's part in the tests: the managers come from Guice with a plugin controller made
 * from the project's entity classes.
 */
class Host {

	static PluginController controller() {
		return new PluginController(BaseEntity.class, WorkspaceFile.class, Folder.class, EntityReference.class,
				SimpleFile.class, Link.class, DocumentReference.class, Part.class);
	}

	static Injector injector(final boolean search, final boolean single) {
		return Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(PluginController.class).toInstance(controller());
				bindConstant().annotatedWith(Names.named("search.enabled")).to(search);
				bindConstant().annotatedWith(Names.named("jpa.single.manager")).to(single);
			}
		});
	}

	/** A JPA manager started on a fresh temporary directory */
	static JPAWorkspaceManager jpa(boolean search, boolean single) throws Exception {
		return jpa(search, single, tempDir());
	}

	/** A JPA manager started on the given directory */
	static JPAWorkspaceManager jpa(boolean search, boolean single, File dir) {
		JPAWorkspaceManager manager = injector(search, single).getInstance(JPAWorkspaceManager.class);
		manager.start(dir);
		return manager;
	}

	static File tempDir() throws Exception {
		return Files.createTempDirectory("ws").toFile();
	}
}
