/*
 * Tests for JPAWorkspaceManager, each starting its own manager through Host and shutting it down
 * in a finally block. Results are checked through the workspace, and also directly in the embedded
 * Derby database over a separate JDBC connection opened by count and derby, which shows what has
 * really been stored. The tests cover global transactions in both manager modes, reopening a
 * directory, a temporary workspace, switching to HSQLDB, a configuration stored in database.obj,
 * widening the NOTE column of an older schema, reading tables through DdlUtils, and the reported
 * entity descriptions.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.ddlutils.model.Database;
import org.apache.derby.jdbc.EmbeddedDriver;
import org.junit.Test;

public class JPAWorkspaceManagerTest {

	@Test
	public void startFindsStoredFolderById() throws Exception {
		// Search off, not a single manager, on a fresh temporary directory.
		JPAWorkspaceManager manager = Host.jpa(false, false);
		try {
			// A null parent makes the folder a top-level element.
			Folder folder = manager.getFileSystem().createFiles(asList(new Folder("Projects")), null).get(0);
			BaseEntity found = manager.getWorkspace().find(folder.getId());
			assertEquals("Projects", found.getName());
			// find returns the stored subclass, not a plain BaseEntity.
			assertEquals(Folder.class, found.getClass());
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void globalTransactionStoresAtEndWithEitherManagerMode() throws Exception {
		// The same checks run with "jpa.single.manager" set to false and then to true.
		for (boolean single : new boolean[] { false, true }) {
			JPAWorkspaceManager manager = Host.jpa(false, single);
			try {
				Workspace ws = manager.getWorkspace();
				Recorder rec = new Recorder();
				ws.addStorageServiceListener(rec);
				ws.beginTransaction();
				assertTrue(ws.isTransactionActive());
				SimpleFile a = ws.persist(asList(new SimpleFile("in transaction"))).get(0);
				// Inside the transaction, persist already returns the entity, but its row is not
				// yet visible over a separate connection.
				assertEquals(0, count(manager, "in transaction"));
				ws.endTransaction();
				assertFalse(ws.isTransactionActive());
				// Two globalTransactionEvent calls are expected over the span of begin, persist
				// and end.
				assertEquals(2, rec.transactions);
				// After endTransaction the row is visible to a separate connection.
				assertEquals(1, count(manager, "in transaction"));
				assertEquals("in transaction", ws.find(a.getId()).getName());
			} finally {
				manager.shutdown();
			}
		}
	}

	@Test
	public void reopenedWorkspaceKeepsItsData() throws Exception {
		JPAWorkspaceManager manager = Host.jpa(false, false);
		// The directory is kept before shutdown so that a second manager can be started on it.
		File dir = manager.getWorkspaceDir();
		Folder folder = manager.getFileSystem().createFiles(asList(new Folder("kept")), null).get(0);
		manager.shutdown();
		// After shutdown the directory holds an epos.version file whose whole content is "0.9".
		assertEquals("0.9", new String(Files.readAllBytes(new File(dir, "epos.version").toPath())));

		manager = Host.jpa(false, false, dir);
		try {
			// Finding the folder by its old id in the new manager shows that the stored data
			// outlived the first manager.
			assertEquals("kept", manager.getWorkspace().find(folder.getId()).getName());
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void startWithoutDirectoryUsesTemporaryWorkspace() throws Exception {
		// With a null directory the manager chooses a directory itself, and the Derby database
		// directory "workspace" appears inside it.
		JPAWorkspaceManager manager = Host.jpa(false, false, null);
		try {
			SimpleFile a = manager.getWorkspace().persist(asList(new SimpleFile("temporary"))).get(0);
			assertNotNull(manager.getWorkspaceDir());
			assertTrue(new File(manager.getWorkspaceDir(), "workspace").isDirectory());
			assertEquals("temporary", manager.getWorkspace().find(a.getId()).getName());
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void hsqldbStoresInWorkspaceDirectory() throws Exception {
		JPAWorkspaceManager manager = Host.jpa(false, false);
		// Called after start but before the first getWorkspace; the checks below show the
		// workspace is then kept in HSQLDB files.
		manager.setDatabase(JPAWorkspaceManager.Database.HSQLDB);
		try {
			SimpleFile a = manager.getWorkspace().persist(asList(new SimpleFile("in hsqldb"))).get(0);
			assertEquals("in hsqldb", manager.getWorkspace().find(a.getId()).getName());
			assertTrue(new File(manager.getWorkspaceDir(), "workspace.script").exists());
			// The absence of the Derby "workspace" directory shows that Derby was not used
			// alongside HSQLDB.
			assertFalse(new File(manager.getWorkspaceDir(), "workspace").exists());
		} finally {
			manager.shutdown();
		}
	}

	/** A stored configuration that the test can tell apart from a default one */
	static class StoredDerby extends DerbyDatabase {
		/**
		 * Needed because the configuration is written to database.obj with Java serialization.
		 */
		private static final long serialVersionUID = 1L;
	}

	@Test
	public void storedDatabaseConfigurationIsLoadedAndUsed() throws Exception {
		File dir = Host.tempDir();
		// The serialized configuration is written before any manager starts on this directory, so
		// the manager finds database.obj when it starts.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "database.obj")));
		out.writeObject(new StoredDerby());
		out.close();
		JPAWorkspaceManager manager = Host.jpa(false, false, dir);
		try {
			// Only a configuration loaded from the file can have the subclass StoredDerby.
			assertEquals(StoredDerby.class, manager.getDatabaseConfiguration().getClass());
			manager.getWorkspace().persist(asList(new SimpleFile("configured")));
			assertEquals(1, count(manager, "configured"));
		} finally {
			manager.shutdown();
		}

		manager = Host.jpa(false, false);
		// A fresh directory without database.obj gives the default DerbyDatabase.
		assertEquals(DerbyDatabase.class, manager.getDatabaseConfiguration().getClass());
	}

	@Test
	public void derbyCustomizationWidensNoteOfOlderWorkspace() throws Exception {
		File dir = Host.tempDir();
		// With ";create=true" Derby creates the database at dir/workspace, and the table is made
		// beforehand with NOTE as CLOB(64000), as an older workspace would have it.
		Connection c = derby(dir + "/workspace;create=true");
		c.createStatement().execute("CREATE TABLE BASEENTITY (ID BIGINT NOT NULL, DTYPE VARCHAR(31), CREATEDATERAW BIGINT, "
				+ "LASTMODIFICATIONRAW BIGINT, NAME VARCHAR(255), NOTE CLOB(64000), PROPERTIES BLOB(2147483647), "
				+ "VERSION BIGINT, PRIMARY KEY (ID))");
		c.close();
		JPAWorkspaceManager manager = Host.jpa(false, false, dir);
		try {
			StringBuilder text = new StringBuilder();
			// Ten characters are added per pass until the length reaches 100000 exactly, well over
			// the 64000 that the old column holds.
			while (text.length() < 100000)
				text.append("0123456789");
			SimpleFile a = new SimpleFile("long note");
			a.appendNote(text.toString());
			manager.getWorkspace().persist(asList(a));
			// The full note reads back unchanged, so the column was widened when the manager
			// started.
			assertEquals(a.getNote(), manager.getWorkspace().find(a.getId()).getNote());
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void ddlUtilsReadsWorkspaceTables() throws Exception {
		JPAWorkspaceManager manager = Host.jpa(false, false);
		try {
			manager.getWorkspace().persist(asList(new SimpleFile("table")));
			// A second connection to the same embedded database while the manager still runs.
			Connection c = derby(manager.getWorkspaceDir() + "/workspace");
			try {
				// The platform comes from the manager's own database configuration, and the model
				// is named "workspace".
				Database model = manager.getDatabaseConfiguration().getDDLUtilPlatform(c).readModelFromDatabase("workspace");
				assertNotNull(model.findTable("BASEENTITY"));
				assertNotNull(model.findTable("LINK"));
			} finally {
				c.close();
			}
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void entityDescriptionsListDeclaredEntities() throws Exception {
		JPAWorkspaceManager manager = Host.jpa(false, false);
		try {
			manager.getWorkspace();
			StringBuilder all = new StringBuilder();
			for (EntityDescription d : manager.getEntityDescriptions())
				all.append(d.getClassName()).append('=').append(d.getNodeName()).append(' ');
			// The order puts Part third, unlike the registration order in Host.controller; only
			// Folder, EntityReference (as "File") and SimpleFile have node names.
			assertEquals("epos.workspace.BaseEntity=null epos.workspace.WorkspaceFile=null epos.workspace.Part=null "
					+ "epos.workspace.Folder=Folder epos.workspace.EntityReference=File epos.workspace.SimpleFile=SimpleFile "
					+ "epos.workspace.Link=null epos.workspace.DocumentReference=null ", all.toString());
		} finally {
			manager.shutdown();
		}
	}

	/** Counts the stored entities of the given name over a connection of its own */
	static int count(JPAWorkspaceManager manager, String name) throws Exception {
		// A connection of its own sees only committed rows, independent of the manager's entity
		// manager.
		Connection c = derby(manager.getWorkspaceDir() + "/workspace");
		try {
			PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM BASEENTITY WHERE NAME = ?");
			s.setString(1, name);
			ResultSet r = s.executeQuery();
			// COUNT(*) always yields exactly one row, so the result of next() goes unchecked.
			r.next();
			return r.getInt(1);
		} finally {
			c.close();
		}
	}

	/** Connects to a Derby database, booting the engine again if a manager shut it down */
	static Connection derby(String path) throws Exception {
		// The path may carry Derby attributes such as ";create=true"; no other properties are
		// passed.
		return new EmbeddedDriver().connect("jdbc:derby:" + path, new Properties());
	}
}
