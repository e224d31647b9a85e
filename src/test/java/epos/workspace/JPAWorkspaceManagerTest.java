package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class JPAWorkspaceManagerTest {

	@Test
	public void startFindsStoredFolderById() throws Exception {
		JPAWorkspaceManager manager = Host.jpa(false, false);
		try {
			Folder folder = manager.getFileSystem().createFiles(asList(new Folder("Projects")), null).get(0);
			BaseEntity found = manager.getWorkspace().find(folder.getId());
			assertEquals("Projects", found.getName());
			assertEquals(Folder.class, found.getClass());
		} finally {
			manager.shutdown();
		}
	}

	@Test
	public void globalTransactionStoresAtEndWithEitherManagerMode() throws Exception {
		for (boolean single : new boolean[] { false, true }) {
			JPAWorkspaceManager manager = Host.jpa(false, single);
			try {
				Workspace ws = manager.getWorkspace();
				Recorder rec = new Recorder();
				ws.addStorageServiceListener(rec);
				ws.beginTransaction();
				assertTrue(ws.isTransactionActive());
				SimpleFile a = ws.persist(asList(new SimpleFile("in transaction"))).get(0);
				assertEquals(0, count(manager, "in transaction"));
				ws.endTransaction();
				assertFalse(ws.isTransactionActive());
				assertEquals(2, rec.transactions);
				assertEquals(1, count(manager, "in transaction"));
				assertEquals("in transaction", ws.find(a.getId()).getName());
			} finally {
				manager.shutdown();
			}
		}
	}

	/** Counts the stored entities of the given name over a connection of its own */
	static int count(JPAWorkspaceManager manager, String name) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:derby:" + manager.getWorkspaceDir() + "/workspace");
		try {
			PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM BASEENTITY WHERE NAME = ?");
			s.setString(1, name);
			ResultSet r = s.executeQuery();
			r.next();
			return r.getInt(1);
		} finally {
			c.close();
		}
	}
}
