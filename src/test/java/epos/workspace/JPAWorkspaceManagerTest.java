package epos.workspace;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class JPAWorkspaceManagerTest {

	@Test
	public void startFindsStoredFolderById() throws Exception {
		JPAWorkspaceManager manager = Host.jpa(false, false);
		try {
			Folder folder = manager.getFileSystem().createFiles(Arrays.asList(new Folder("Projects")), null).get(0);
			BaseEntity found = manager.getWorkspace().find(folder.getId());
			assertEquals("Projects", found.getName());
			assertEquals(Folder.class, found.getClass());
		} finally {
			manager.shutdown();
		}
	}
}
