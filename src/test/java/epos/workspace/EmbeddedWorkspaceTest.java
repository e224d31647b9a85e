/*
 * Exercises the in-memory workspace as a host would start it. Each test gets a fresh manager whose
 * workspace and file system are one object, with a recorder registered for storage, link and file
 * system events. The tests drive persisting, saving, vetoing, cascading removal, links, folder
 * moves and copies, global transactions and serialization, and check the results together with the
 * recorded events.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the in-memory workspace, through {@link EmbeddedWorkspaceManager} as the host
 * creates it.
 */
public class EmbeddedWorkspaceTest {

	/** An entity of a host's plugin, not a file */
	static class Item extends BaseEntity {
		private static final long serialVersionUID = 1L;

		Item(String name) {
			setName(name);
		}
	}

	EmbeddedWorkspaceManager manager;
	Workspace ws;
	FileSystem fs;
	Recorder rec = new Recorder();

	@Before
	public void start() {
		// The manager comes from the injector rather than a constructor, so it is wired the way a
		// host would wire it.
		manager = Host.injector(false, false).getInstance(EmbeddedWorkspaceManager.class);
		manager.start(new File("embedded"));
		ws = manager.getWorkspace();
		fs = manager.getFileSystem();
		ws.addStorageServiceListener(rec);
		ws.addLinkListener(rec);
		fs.addFilesystemListener(rec);
	}

	@Test
	public void managerStartsWorkspaceAndCollectsEntities() {
		assertEquals(new File("embedded"), manager.getWorkspaceDir());
		// The file system view is the workspace object itself, not a separate wrapper.
		assertSame(ws, fs);
		List<String> classes = new ArrayList<String>();
		for (EntityDescription d : manager.getEntityDescriptions())
			classes.add(d.getClassName());
		// The descriptions are expected in exactly this order, with Part among them.
		assertEquals(asList("epos.workspace.BaseEntity", "epos.workspace.WorkspaceFile", "epos.workspace.Part",
				"epos.workspace.Folder", "epos.workspace.EntityReference", "epos.workspace.SimpleFile", "epos.workspace.Link",
				"epos.workspace.DocumentReference"), classes);
		// The in-memory workspace has no full-text search, so any search call should throw
		// UnsupportedOperationException.
		try {
			manager.getSearchService().search("anything");
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void storageJobsWithListeners() throws Exception {
		// Entities and links share one id counter: the two items get 1 and 2, and the link created
		// next gets 3.
		List<Item> stored = ws.persist(asList(new Item("a"), new Item("b")));
		assertEquals(1, stored.get(0).getId());
		assertEquals(2, stored.get(1).getId());
		assertEquals(3, ws.createLink(stored.get(0), stored.get(1), false).getId());
		assertEquals(StorageServiceEvent.Type.Persist, rec.saved.get(0).getType());
		// The store holds the instances themselves, so find hands back the very object that was
		// persisted.
		assertSame(stored.get(1), ws.find(2L));

		ws.save(asList(stored.get(0)));
		assertEquals(StorageServiceEvent.Type.Update, rec.saved.get(1).getType());
		assertEquals(stored, ws.refresh(stored));
		assertSame(stored.get(0), ws.merge(stored.get(0)));

		// A listener that returns a message vetoes the operation, and save or remove fails with
		// that message.
		rec.veto = "no";
		try {
			ws.save(stored);
			fail();
		} catch (StorageServiceException e) {
			assertEquals("no", e.getMessage());
		}
		try {
			ws.remove(stored);
			fail();
		} catch (StorageServiceException e) {
			assertEquals("no", e.getMessage());
		}
		rec.veto = null;

		Item other = ws.persist(asList(new Item("other"))).get(0);
		// The first and last links are hard, so removing the first item also removes the second,
		// and the link from other goes with them.
		ws.createLinks(asList(new Link(stored.get(0), stored.get(1), true), new Link(other, stored.get(0)),
				new Link(stored.get(1), stored.get(0), true)));
		ws.remove(asList(stored.get(0)));
		assertNull(ws.find(1L));
		assertNull(ws.find(2L));
		assertEquals(0, ws.getOutgoingLinks(other).size());
		// The removal event lists the hard-link target before the entity that was asked to be
		// removed.
		assertEquals(asList(stored.get(1), stored.get(0)), rec.removed.get(0).getEntities());

		Folder folder = fs.createFiles(asList(new Folder("folder")), null).get(0);
		SimpleFile child = fs.createFiles(asList(new SimpleFile("child")), folder).get(0);
		// Removing a folder also removes its contents, so the child can no longer be found.
		ws.remove(asList(folder));
		assertNull(ws.find(child.getId()));
		assertTrue(fs.getRootElements().isEmpty());
	}

	@Test
	public void listenerLeavingDuringAnEventLetsTheOthersHearIt() throws Exception {
		// Removes itself from the workspace while it is being notified; the recorder behind it
		// must still hear the same event.
		Recorder leaving = new Recorder() {
			public void entitiesRemoved(StorageServiceEvent event) {
				ws.removeStorageServiceListener(this);
			}

			public void linksCreated(List<Link> links) {
				ws.removeLinkListener(this);
			}

			public void linksRemoved(List<Link> links) {
				ws.removeLinkListener(this);
			}
		};
		List<Item> e = ws.persist(asList(new Item("a"), new Item("b")));
		List<Link> links = asList(new Link(e.get(0), e.get(1)));
		// Needed before each operation because the leaving listener unregisters itself after the
		// event it handles.
		putFirst(leaving);
		ws.createLinks(links);
		putFirst(leaving);
		ws.removeLinks(links);
		putFirst(leaving);
		ws.remove(e);
		// One createLinks call gives one event carrying the whole list, so the recorder holds a
		// list of lists.
		assertEquals(asList(links), rec.linksCreated);
		assertEquals(links, rec.linksRemoved.get(0));
		assertEquals(e, rec.removed.get(0).getEntities());
	}

	/** Registers the given listener ahead of the recorder */
	void putFirst(Recorder first) {
		ws.removeStorageServiceListener(rec);
		ws.removeLinkListener(rec);
		ws.addStorageServiceListener(first);
		ws.addLinkListener(first);
		ws.addStorageServiceListener(rec);
		ws.addLinkListener(rec);
	}

	@Test
	public void linkJobsWithListeners() throws Exception {
		List<Item> e = ws.persist(asList(new Item("a"), new Item("b")));
		Link plain = ws.createLink(e.get(0), e.get(1), false);
		Link named = ws.createLink(e.get(0), e.get(1), "named", true);
		// createLink only builds the link; it is not stored until createLinks or saveLinks is
		// called.
		assertTrue(ws.getOutgoingLinks(e.get(0)).isEmpty());
		ws.createLinks(asList(plain));
		// saveLinks stores the named link and a new reverse link, which is why e.get(0) then has
		// exactly one incoming link.
		ws.saveLinks(asList(named, new Link(e.get(1), e.get(0))));
		assertEquals(asList(plain, named), ws.getOutgoingLinks(e.get(0)));
		assertEquals(asList(plain, named), ws.getIncomingLinks(e.get(1)));
		assertEquals(1, ws.getIncomingLinks(e.get(0)).size());
		assertEquals(asList(asList(plain)), rec.linksCreated.subList(0, 1));

		ws.removeLink(plain);
		ws.removeLinks(asList(named));
		assertTrue(ws.getOutgoingLinks(e.get(0)).isEmpty());
		// removeLink and removeLinks each give their own event.
		assertEquals(asList(asList(plain), asList(named)), rec.linksRemoved);
	}

	@Test
	public void fileSystemJobsWithEvents() throws Exception {
		Folder top = fs.createFiles(asList(new Folder("top")), null).get(0);
		Folder sub = fs.createFiles(asList(new Folder("sub")), top).get(0);
		SimpleFile file = fs.createFiles(asList(new SimpleFile("file")), sub).get(0);
		// Root files are added after the folder, yet the listing expects them sorted by name
		// alone, not with folders first.
		fs.createFiles(asList(new SimpleFile("b root"), new SimpleFile("a root")), null);
		// Events so far: top, sub, file and the two root files; index 2 is the file added to sub
		// at position 0.
		assertEquals("added", rec.fileEvents.get(2));
		assertSame(sub, rec.files.get(2).getParents()[0]);
		assertEquals(0, rec.files.get(2).getIndices()[0]);
		assertEquals("a root,b root,top", names(fs.getRootElements()));
		// The path begins with the shared ROOT marker and then names each folder down to sub.
		assertEquals(asList(AbstractWorkspace.ROOT, top, sub), asList(fs.getPathTo(sub)));

		fs.moveFiles(asList(file), top);
		assertSame(top, file.getParent());
		// A move gives two events: temporaryRemoved from the old parent (event 4), then added to
		// the new one (event 5).
		assertEquals(asList("temporaryRemoved", "added"), rec.fileEvents.subList(4, 6));
		assertSame(sub, rec.files.get(4).getParents()[0]);
		// In top the folder sub comes first, so the moved file lands at index 1.
		assertEquals(1, rec.files.get(5).getIndices()[0]);

		List<SimpleFile> copies = fs.copyFiles(asList(file), top);
		// A copy in the same folder gets " copy" appended to its name.
		assertEquals("file copy", copies.get(0).getName());
		assertEquals("sub,file,file copy", names(top.list()));

		assertEquals(asList(file), fs.saveFiles(asList(file)));
		// Event 6 was the copy being added, so saving gives "changed" as event 7.
		assertEquals("changed", rec.fileEvents.get(7));
		assertEquals(asList(file), fs.refreshFiles(asList(file)));

		rec.veto = "no";
		// A veto surfaces on the file system as FileSystemException.
		try {
			fs.saveFiles(asList(file));
			fail();
		} catch (FileSystemException expected) {
		}
		try {
			fs.removeFiles(asList(file));
			fail();
		} catch (FileSystemException expected) {
		}
		rec.veto = null;
		fs.removeFiles(asList(file));
		assertEquals("sub,file copy", names(top.list()));

		fs.removeFiles(asList(top));
		// Event 8 was the earlier removal of file, so removing top is event 9.
		assertEquals("removed", rec.fileEvents.get(9));
		assertEquals("top", rec.lastFiles());
		assertNull(ws.find(file.getId()));
		assertEquals("a root,b root", names(fs.getRootElements()));
	}

	@Test
	public void getAllAndGlobalTransactions() throws Exception {
		Item a = ws.persist(asList(new Item("a"))).get(0);
		assertEquals(asList(a), ws.getAll(Item.class));
		List<Item> list = new ArrayList<Item>();
		assertSame(list, ws.getAll(Item.class, list));
		assertEquals(asList(a), list);
		// The fetch task, given null as its first argument, returns the same list as getAll.
		assertEquals(asList(a), new FetchAllToList<Item>(null, Item.class, ws).call());

		assertTrue(ws.beginTransaction());
		assertTrue(ws.isTransactionActive());
		ws.endTransaction();
		assertFalse(ws.isTransactionActive());
		// Beginning and ending the global transaction each notify the listener once, giving two
		// calls.
		assertEquals(2, rec.transactions);
	}

	@Test
	public void serializedWorkspaceKeepsContentsAndTakesListeners() throws Exception {
		Item a = ws.persist(asList(new Item("a"))).get(0);
		Folder folder = fs.createFiles(asList(new Folder("folder")), null).get(0);
		fs.createFiles(asList(new SimpleFile("child")), folder);
		ws.createLinks(asList(new Link(a, folder)));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(ws);
		out.close();
		// The copy is read back from the bytes, so it is a different object with its own entity
		// instances.
		EmbeddedWorkspace read = (EmbeddedWorkspace) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals("a", read.find(a.getId()).getName());
		Folder readFolder = (Folder) read.getRootElements().get(0);
		assertEquals("child", readFolder.list().get(0).getName());
		// Inside the read copy the link target is the same instance as the copied folder, so
		// shared references survive serialization.
		assertSame(readFolder, read.getOutgoingLinks(read.find(a.getId())).get(0).getTarget());

		// Listeners can be registered on the read copy, and creating a file there gives both a
		// file event and one storage save event.
		Recorder again = new Recorder();
		read.addFilesystemListener(again);
		read.addStorageServiceListener(again);
		read.createFiles(asList(new SimpleFile("new")), null);
		assertEquals(asList("added"), again.fileEvents);
		assertEquals(1, again.saved.size());
	}

	/**
	 * Joins entity names with commas, with no separator before the first name.
	 */
	static String names(List<? extends BaseEntity> entities) {
		StringBuilder b = new StringBuilder();
		for (BaseEntity e : entities)
			b.append(b.length() == 0 ? "" : ",").append(e.getName());
		return b.toString();
	}
}
