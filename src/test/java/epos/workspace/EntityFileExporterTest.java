/*
 * Checks that the entity exporter writes XML naming entity classes and references, and that the
 * import reader can rebuild those entities. One test restarts a JPA workspace on the same
 * directory so the exported entity is loaded from the store. Another covers the in-memory
 * workspace and a null list or file. The last checks which ids survive import.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import epos.workspace.io.EntityFileExporter;
import epos.workspace.io.ImportReflectionProvider;

public class EntityFileExporterTest {

	@Test
	public void exportsEntitiesOfJpaWorkspaceReadBackAfterRestart() throws Exception {
		// The manager comes back already started, and its workspace directory is kept so it can be
		// reopened below.
		JPAWorkspaceManager manager = Host.jpa(false, false);
		File dir = manager.getWorkspaceDir();
		FileSystem fs = manager.getFileSystem();
		Folder archive = fs.createFiles(asList(new Folder("Archive")), null).get(0);
		Folder projects = fs.createFiles(asList(new Folder("Projects")), null).get(0);
		fs.createFiles(asList(new EntityReference(archive)), projects);
		manager.shutdown();

		// Reopening on the same directory makes find load the folder from the store rather than
		// return the object created above.
		manager = Host.jpa(false, false, dir);
		try {
			BaseEntity loaded = manager.getWorkspace().find(projects.getId());
			String xml = export(asList(loaded));
			assertTrue(xml, xml.contains("<name>Projects</name>"));
			assertTrue(xml, xml.contains("<epos.workspace.EntityReference>"));
			assertTrue(xml, xml.contains("<name>Archive</name>"));
			// A reference field is written with a class attribute naming the concrete type of its
			// target.
			assertTrue(xml, xml.contains("<reference class=\"epos.workspace.Folder\">"));
			// Read back with the import reader, the folder's first child is the reference, and it
			// still points at Archive.
			Folder read = (Folder) importer().fromXML(xml);
			assertEquals("Archive", ((EntityReference) read.list().get(0)).getReference().getName());
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void exportsEntitiesOfEmbeddedWorkspace() throws Exception {
		EmbeddedWorkspaceManager manager = Host.injector(false, false).getInstance(EmbeddedWorkspaceManager.class);
		manager.start(null);
		FileSystem fs = manager.getFileSystem();
		SimpleFile target = fs.createFiles(asList(new SimpleFile("Target")), null).get(0);
		Folder folder = fs.createFiles(asList(new Folder("Folder")), null).get(0);
		fs.createFiles(asList(new EntityReference(target)), folder);
		String xml = export(asList((BaseEntity) folder));
		assertTrue(xml, xml.contains("<name>Folder</name>"));
		assertTrue(xml, xml.contains("<reference class=\"epos.workspace.SimpleFile\">"));
		assertTrue(xml, xml.contains("<name>Target</name>"));

		// Neither a null entity list nor a null file should produce output, so none.xml must not
		// exist afterwards.
		File none = new File(Host.tempDir(), "none.xml");
		new EntityFileExporter().write(null, none);
		new EntityFileExporter().write(asList((BaseEntity) folder), null);
		assertFalse(none.exists());
	}

	@Test
	public void importedEntitiesKeepFieldsAndGeneratedIdsOfOthersAreReset() throws Exception {
		SimpleFile file = new SimpleFile("Imported");
		file.setId(12);
		file.setDescription("described");
		Folder folder = new Folder("Folder");
		folder.setId(11);
		// Places the file in the folder, which makes the folder its parent.
		WorkspaceHelpersTest.put(file, folder);
		XStream reader = importer();

		Folder read = (Folder) reader.fromXML(export(asList((BaseEntity) folder)));
		// Folders and simple files keep their ids on import, and the child's parent is the folder
		// read back with it.
		assertEquals(11, read.getId());
		SimpleFile child = (SimpleFile) read.list().get(0);
		assertEquals(12, child.getId());
		assertEquals("described", child.getDescription());
		assertEquals(read, child.getParent());

		Link link = new Link(folder, file, "link", true);
		link.setId(5);
		DocumentReference doc = new DocumentReference();
		doc.setId(6);
		doc.setTitle("Title");
		// Written with a plain XStream and read with the import reader, a Link and a
		// DocumentReference come back with id -1 but keep their other fields.
		Object[] others = (Object[]) reader.fromXML(new XStream().toXML(new Object[] { link, doc }));
		assertEquals(-1, ((Link) others[0]).getId());
		assertEquals("link", ((Link) others[0]).getName());
		// The link's target is a SimpleFile, so its id of 12 survives even though the link's own
		// id is reset.
		assertEquals(12, ((Link) others[0]).getTarget().getId());
		assertEquals(-1, ((DocumentReference) others[1]).getId());
		assertEquals("Title", ((DocumentReference) others[1]).getTitle());
	}

	/**
	 * Uses the import reflection provider and allows every type, since exported files name
	 * arbitrary entity classes.
	 */
	static XStream importer() {
		XStream reader = new XStream(new ImportReflectionProvider());
		reader.addPermission(AnyTypePermission.ANY);
		return reader;
	}

	/**
	 * Writes through the exporter to a temporary file and reads it back as UTF-8 text.
	 */
	static String export(List<BaseEntity> entities) throws Exception {
		File file = new File(Host.tempDir(), "export.xml");
		new EntityFileExporter().write(entities, file);
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
