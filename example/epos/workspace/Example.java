package epos.workspace;

import java.io.File;
import java.util.Arrays;

import org.java.plugin.PluginController;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.name.Names;

/**
 * The library's example. It plays the host's part: a Guice injector with a plugin controller made
 * from the entity classes, from which the {@link JPAWorkspaceManager} is taken and started on the
 * directory given as the argument. Full-text search is on when the system property
 * "search.enabled" is true.
 */
public class Example {

	/**
	 * Creates a folder with a file reference in it, links two entities, runs a query and prints
	 * what comes back.
	 */
	public static void main(String[] args) throws Exception {
		final boolean search = Boolean.getBoolean("search.enabled");
		JPAWorkspaceManager manager = Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(PluginController.class).toInstance(new PluginController(BaseEntity.class, WorkspaceFile.class,
						Folder.class, EntityReference.class, SimpleFile.class, Link.class, DocumentReference.class));
				bindConstant().annotatedWith(Names.named("search.enabled")).to(search);
				bindConstant().annotatedWith(Names.named("jpa.single.manager")).to(false);
			}
		}).getInstance(JPAWorkspaceManager.class);
		manager.start(new File(args[0]));
		try {
			Workspace workspace = manager.getWorkspace();
			FileSystem fileSystem = manager.getFileSystem();

			Folder archive = fileSystem.createFiles(Arrays.asList(new Folder("Archive")), null).get(0);
			Folder projects = fileSystem.createFiles(Arrays.asList(new Folder("Projects")), null).get(0);
			EntityReference reference = fileSystem.createFiles(Arrays.asList(new EntityReference(archive)), projects).get(0);
			System.out.println("folder: " + projects + " (id " + projects.getId() + ")");
			System.out.println("file:   " + reference + " in " + reference.getParent() + " -> " + reference.getReference());

			Link link = workspace.createLink(projects, archive, "see also", false);
			System.out.println("link:   " + link.getSource() + " -> " + link.getTarget() + " (" + link.getName() + ")");

			System.out.println("query:  SELECT f FROM Folder f");
			for (BaseEntity entity : workspace.query("SELECT f FROM Folder f"))
				System.out.println("        " + entity + " (id " + entity.getId() + ")");

			SearchService<?> searchService = manager.getSearchService();
			if (search)
				for (SearchService.SearchResult<?> hit : searchService.search("Projects"))
					System.out.println("hit:    " + hit.getHit() + " (score " + hit.getScore() + ")");
		} finally {
			manager.shutdown();
		}
	}
}
