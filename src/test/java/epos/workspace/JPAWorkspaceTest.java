/*
 * Tests the Workspace and FileSystem jobs against one manager opened once for the whole class and
 * shut down after all of its tests. Before each test a new Recorder is registered as storage, link
 * and file system listener, and after the test it is removed, so the event lists start empty each
 * time. Stored data, however, carries over from test to test, so each test uses names of its own
 * and checks its own entities by id, or by membership, rather than by totals.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the JPA workspace, through {@link JPAWorkspaceManager} as the host creates it.
 */
public class JPAWorkspaceTest {

	/**
	 * Shared by all tests; every entity stored in one test stays in the database for the tests
	 * that follow.
	 */
	static JPAWorkspaceManager manager;
	static Workspace ws;
	static FileSystem fs;
	/**
	 * A new instance for each test, set by listen.
	 */
	Recorder rec;

	@BeforeClass
	public static void open() throws Exception {
		manager = Host.jpa(false, false);
		ws = manager.getWorkspace();
		fs = manager.getFileSystem();
	}

	@AfterClass
	public static void close() {
		manager.shutdown();
	}

	@Before
	public void listen() {
		rec = new Recorder();
		ws.addStorageServiceListener(rec);
		ws.addLinkListener(rec);
		fs.addFilesystemListener(rec);
	}

	/**
	 * Removing the listeners keeps an old recorder, and any veto still set in it, from reaching
	 * the next test.
	 */
	@org.junit.After
	public void unlisten() {
		ws.removeStorageServiceListener(rec);
		ws.removeLinkListener(rec);
		fs.removeFilesystemListener(rec);
	}

	@Test
	public void storageJobsWithListeners() throws Exception {
		// persist returns the stored entities, with their ids assigned.
		SimpleFile a = ws.persist(asList(new SimpleFile("alpha"))).get(0);
		assertTrue(a.getId() > 0);
		assertEquals(StorageServiceEvent.Type.Persist, rec.saved.get(0).getType());
		assertEquals(a, rec.saved.get(0).getEntities().get(0));

		SimpleFile found = (SimpleFile) ws.find(a.getId());
		found.setDescription("first");
		// Saving a loaded copy yields the second saved event, this time of type Update.
		SimpleFile saved = ws.save(asList(found)).get(0);
		assertEquals(StorageServiceEvent.Type.Update, rec.saved.get(1).getType());
		assertEquals("first", ((SimpleFile) ws.find(a.getId())).getDescription());
		// Refreshing the original object a returns the stored state, including the description
		// saved through the copy.
		assertEquals("first", ws.refresh(asList(a)).get(0).getDescription());

		saved.setDescription("merged");
		BaseEntity merged = ws.merge(saved);
		assertEquals(a.getId(), merged.getId());
		assertEquals("merged", ((SimpleFile) merged).getDescription());

		// While veto is set, both canSave and canRemove return "no", and the job throws with that
		// text as its message.
		rec.veto = "no";
		try {
			ws.persist(asList(new SimpleFile("vetoed")));
			fail();
		} catch (StorageServiceException e) {
			assertEquals("no", e.getMessage());
		}
		try {
			ws.remove(asList(a));
			fail();
		} catch (StorageServiceException e) {
			assertEquals("no", e.getMessage());
		}
		// Cleared, so that the removal below goes through.
		rec.veto = null;

		ws.remove(asList(a));
		assertNull(ws.find(a.getId()));
		assertEquals(a, rec.removed.get(0).getEntities().get(0));
	}

	@Test
	public void savingStaleCopyFailsWithVersionException() throws Exception {
		SimpleFile a = ws.persist(asList(new SimpleFile("versioned"))).get(0);
		// Two copies are loaded separately; once the first has been saved, saving the second one
		// fails, and the stored description stays "first".
		SimpleFile first = (SimpleFile) ws.find(a.getId());
		SimpleFile second = (SimpleFile) ws.find(a.getId());
		first.setDescription("first");
		ws.save(asList(first));
		second.setDescription("second");
		try {
			ws.save(asList(second));
			fail();
		} catch (VersionException expected) {
		}
		assertEquals("first", ((SimpleFile) ws.find(a.getId())).getDescription());
	}

	@Test
	public void queryRunsJpql() throws Exception {
		SimpleFile a = ws.persist(asList(new SimpleFile("queried"))).get(0);
		// The name "queried" is used only in this test, so the result holds a alone.
		List<BaseEntity> result = ws.query("SELECT e FROM SimpleFile e WHERE e.name = 'queried'");
		assertEquals(asList(a), result);
	}

	@Test
	public void linkJobs() throws Exception {
		SimpleFile a = new SimpleFile("source");
		SimpleFile b = ws.persist(asList(new SimpleFile("target"))).get(0);
		// a has not been persisted yet; its id is set after this call, which shows that createLink
		// stores an unsaved source.
		Link plain = ws.createLink(a, b, false);
		assertTrue(a.getId() > 0);
		Link named = ws.createLink(a, b, "named", true);
		Link back = new Link(b, a);
		ws.createLinks(asList(back));
		Link saved = new Link(b, a, "saved", false);
		ws.saveLinks(asList(saved));
		// Four links are stored through four calls, but only two linksCreated events are expected.
		assertEquals(2, rec.linksCreated.size());

		// ids sorts the ids, so each expected list names its links in the order of their ids.
		assertEquals(asList(plain.getId(), named.getId()), ids(ws.getOutgoingLinks(a)));
		assertEquals(asList(back.getId(), saved.getId()), ids(ws.getIncomingLinks(a)));
		// Index 1 of the outgoing links must be the one created with a name.
		assertEquals("named", ws.getOutgoingLinks(a).get(1).getName());

		ws.removeLinks(asList(back, saved));
		assertEquals(0, ws.getIncomingLinks(a).size());
		ws.removeLink(plain);
		assertEquals(asList(named.getId()), ids(ws.getOutgoingLinks(a)));
		// Index 1 is the event of removeLink, which comes after the removeLinks call.
		assertEquals(asList(plain), rec.linksRemoved.get(1));
	}

	@Test
	public void removeTakesLinksHardTargetsAndFolderContents() throws Exception {
		SimpleFile source = ws.persist(asList(new SimpleFile("hard source"))).get(0);
		SimpleFile target = ws.persist(asList(new SimpleFile("hard target"))).get(0);
		SimpleFile other = ws.persist(asList(new SimpleFile("other"))).get(0);
		// source to target with true, other to source with false, and target to source with true;
		// removing source is expected to delete target too and to drop the link from other.
		ws.createLink(source, target, true);
		ws.createLink(other, source, false);
		ws.createLink(target, source, true);
		ws.remove(asList(source));
		assertNull(ws.find(target.getId()));
		assertEquals(0, ws.getOutgoingLinks(other).size());

		Folder folder = fs.createFiles(asList(new Folder("doomed")), null).get(0);
		SimpleFile child = fs.createFiles(asList(new SimpleFile("child")), folder).get(0);
		ws.createLink(other, child, false);
		// Removing a folder takes its child with it, and the link that pointed at the child.
		ws.remove(asList(ws.find(folder.getId())));
		assertNull(ws.find(folder.getId()));
		assertNull(ws.find(child.getId()));
		assertEquals(0, ws.getOutgoingLinks(other).size());
	}

	@Test
	public void failedJobsThrowAndStoreNothing() throws Exception {
		// A Part named "fails" throws from preRemove, so this removal must fail.
		Part part = ws.persist(asList(new Part("fails"))).get(0);
		SimpleFile other = ws.persist(asList(new SimpleFile("pointing"))).get(0);
		ws.createLink(other, part, false);
		try {
			ws.remove(asList(part));
			fail();
		} catch (StorageServiceException expected) {
		}
		// The link is still there, so the failed removal stored nothing.
		assertEquals(1, ws.getIncomingLinks(part).size());

		Folder folder = fs.createFiles(asList(new Folder("kept")), null).get(0);
		SimpleFile file = fs.createFiles(asList(new SimpleFile("kept file")), folder).get(0);
		ws.createLink(other, file, false);
		// A veto during file system jobs comes out as a FileSystemException, not as a
		// StorageServiceException.
		rec.veto = "no";
		try {
			fs.removeFiles(asList(file));
			fail();
		} catch (FileSystemException expected) {
		}
		try {
			fs.saveFiles(asList(file));
			fail();
		} catch (FileSystemException expected) {
		}
		rec.veto = null;
		assertEquals(1, ws.getIncomingLinks(file).size());

		// stale keeps the old version once newer has been saved, so moving it must fail, and the
		// parent stays the folder.
		SimpleFile stale = (SimpleFile) ws.find(file.getId());
		SimpleFile newer = (SimpleFile) ws.find(file.getId());
		newer.setDescription("newer");
		fs.saveFiles(asList(newer));
		try {
			fs.moveFiles(asList(stale), null);
			fail();
		} catch (FileSystemException expected) {
		}
		assertEquals(folder, ((SimpleFile) ws.find(file.getId())).getParent());
	}

	@Test
	public void failedGlobalCommitEndsTheTransaction() throws Exception {
		ws.beginTransaction();
		// A link between two entities that were never saved, stored inside the global transaction;
		// endTransaction must still end it, and the jobs after it must work.
		ws.saveLinks(asList(new Link(new SimpleFile("unsaved"), new SimpleFile("unsaved too"))));
		ws.endTransaction();
		assertFalse(ws.isTransactionActive());
		SimpleFile after = ws.persist(asList(new SimpleFile("after"))).get(0);
		assertEquals("after", ws.find(after.getId()).getName());
	}

	@Test
	public void staleSaveKeepsTheSingleManagerOpen() throws Exception {
		// A manager of its own in single-manager mode, shut down at the end of this test.
		JPAWorkspaceManager single = Host.jpa(false, true);
		try {
			Workspace ws = single.getWorkspace();
			SimpleFile a = ws.persist(asList(new SimpleFile("shared"))).get(0);
			SimpleFile stale = new SimpleFile();
			// stale is tied to a through BaseEntity.apply before a is saved again, so the later
			// save of stale meets a newer stored version.
			BaseEntity.apply(a, stale);
			a.setDescription("newer");
			ws.save(asList(a));
			stale.setDescription("older");
			try {
				ws.save(asList(stale));
				fail();
			} catch (VersionException expected) {
			}
			// After the VersionException the single manager still serves find and holds the newer
			// state.
			assertEquals("newer", ((SimpleFile) ws.find(a.getId())).getDescription());
		} finally {
			single.shutdown();
		}
	}

	@Test
	public void fileSystemJobs() throws Exception {
		Folder top = fs.createFiles(asList(new Folder("fs top")), null).get(0);
		assertEquals("added", rec.fileEvents.get(0));
		Folder sub = fs.createFiles(asList(new Folder("fs sub")), top).get(0);
		SimpleFile file = fs.createFiles(asList(new SimpleFile("fs file")), sub).get(0);
		// Index 2 is the third added event, the one for the file, whose parent is sub.
		assertEquals(sub, rec.files.get(2).getParents()[0]);
		assertEquals("fs file", rec.lastFiles());

		List<WorkspaceFile> roots = fs.getRootElements();
		List<WorkspaceFile> sorted = new ArrayList<WorkspaceFile>(roots);
		Collections.sort(sorted, WorkspaceFile.createNameComparator());
		// The root elements come back already in the order of the name comparator.
		assertEquals(sorted, roots);
		assertTrue(roots.contains(top));

		Folder reloadedSub = (Folder) ws.find(sub.getId());
		// getPathTo starts at AbstractWorkspace.ROOT and ends at the folder itself.
		assertEquals(asList(AbstractWorkspace.ROOT, top, sub), asList(fs.getPathTo(reloadedSub)));

		fs.moveFiles(asList(file), (Folder) ws.find(top.getId()));
		// The three creations fill indexes 0 to 2, so the move adds "temporaryRemoved" and then
		// "added" at indexes 3 and 4.
		assertEquals(asList("temporaryRemoved", "added"), rec.fileEvents.subList(3, 5));
		assertEquals(top, ((SimpleFile) ws.find(file.getId())).getParent());

		List<SimpleFile> copies = fs.copyFiles(asList((SimpleFile) ws.find(file.getId())), (Folder) ws.find(top.getId()));
		// The copy takes the original's name with " copy" added.
		assertEquals("fs file copy", copies.get(0).getName());
		assertEquals(top, copies.get(0).getParent());

		SimpleFile changed = (SimpleFile) ws.find(file.getId());
		changed.setName("fs renamed");
		fs.saveFiles(asList(changed));
		assertEquals("changed", rec.fileEvents.get(rec.fileEvents.size() - 1));
		// refreshFiles on the old object returns the renamed state.
		assertEquals("fs renamed", fs.refreshFiles(asList(file)).get(0).getName());

		// Removing top is expected to delete sub, the file and its copy, while the removed event
		// names only top.
		fs.removeFiles(asList((Folder) ws.find(top.getId())));
		assertEquals("removed", rec.fileEvents.get(rec.fileEvents.size() - 1));
		assertEquals("fs top", rec.lastFiles());
		assertNull(ws.find(file.getId()));
		assertNull(ws.find(copies.get(0).getId()));
		assertFalse(fs.getRootElements().contains(top));
	}

	@Test
	public void getAllJobs() throws Exception {
		SimpleFile a = ws.persist(asList(new SimpleFile("all"))).get(0);
		assertTrue(ws.getAll(SimpleFile.class).contains(a));
		assertTrue(new FetchAllTask<SimpleFile>(SimpleFile.class, ws).call().contains(a));

		// The given Vector is filled later, so the test polls it with waitFor instead of checking
		// it at once.
		final List<SimpleFile> list = ws.getAll(SimpleFile.class, new java.util.Vector<SimpleFile>());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.contains(a);
			}
		});
		// With null as its first argument, FetchAllToList also returns a list that is filled
		// later.
		final List<SimpleFile> filled = new FetchAllToList<SimpleFile>(null, SimpleFile.class, ws).call();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return filled.contains(a);
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 100 tries, 50 ms apart (about five seconds), then one last check that fails the
		// test if the condition is still false.
		for (int i = 0; i < 100 && !condition.call(); i++)
			Thread.sleep(50);
		assertTrue(condition.call());
	}

	/**
	 * Sorting makes the comparison independent of the order in which the workspace returns links.
	 */
	static List<Long> ids(List<Link> links) {
		List<Long> ids = new ArrayList<Long>();
		for (Link l : links)
			ids.add(l.getId());
		Collections.sort(ids);
		return ids;
	}
}
