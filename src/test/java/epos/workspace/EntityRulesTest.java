/*
 * Tests rules held by the entities themselves, with no workspace: property change events, notes,
 * copying fields between entities with apply, id-based equality and hashing, folder listing order,
 * cloning, and document references.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The entities' own rules.
 */
public class EntityRulesTest {

	@Test
	public void propertiesNotesAndChangeEvents() {
		SimpleFile e = new SimpleFile("old");
		final List<String> events = new ArrayList<String>();
		e.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				events.add(evt.getPropertyName() + ":" + evt.getOldValue() + ">" + evt.getNewValue());
			}
		});
		e.setName("new");
		e.setProperty("colour", "red");
		e.setProperty("colour", "blue");
		assertEquals("blue", e.getProperty("colour"));
		// Setting a property to null removes its key and fires no event, so only three events are
		// recorded.
		e.setProperty("colour", null);
		assertNull(e.getProperty("colour"));
		assertEquals(Collections.emptySet(), e.getPropertyKeys());
		assertEquals(asList("name:old>new", "colour:null>red", "colour:red>blue"), events);

		e.appendNote("one");
		e.appendNote("two");
		// Each appended note becomes its own paragraph inside the html wrapper.
		assertEquals("<html><head></head><body><p>one</p><p>two</p></body></html>", e.getNote());
	}

	@Test
	public void applyCopiesFieldsWithAccessors() {
		SimpleFile source = new SimpleFile("source");
		source.setDescription("described");
		source.setProperty("k", "v");
		SimpleFile target = new SimpleFile("target");
		final List<Object> heard = new ArrayList<Object>();
		target.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				heard.add(evt.getSource());
			}
		});
		// Copies the name, description and properties from source to target while the target keeps
		// its own listeners.
		BaseEntity.apply(source, target);
		assertEquals("source", target.getName());
		assertEquals("described", target.getDescription());
		assertEquals("v", target.getProperty("k"));

		heard.clear();
		// The target got its own property map, so changing it leaves the source unchanged, and
		// only the target's listener hears the change.
		target.setProperty("k", "changed");
		assertEquals("v", source.getProperty("k"));
		assertEquals(asList(target), heard);
		source.setName("renamed");
		assertEquals(asList(target), heard);
	}

	@Test(expected = RuntimeException.class)
	public void applyRefusesOtherClasses() {
		BaseEntity.apply(new SimpleFile("a"), new Folder("b"));
	}

	@Test
	public void equalityFollowsIds() {
		SimpleFile a = new SimpleFile("same");
		SimpleFile b = new SimpleFile("same");
		// Two new entities with the same name are not equal, since equality goes by id.
		assertFalse(a.equals(b));
		assertEquals(a, a);
		a.setId(4294967298L);
		b.setId(4294967298L);
		assertEquals(a, b);
		// 4294967298 is 2^32 + 2, so folding the high word (1) into the low word (2) with xor
		// gives 3.
		assertEquals(3, a.hashCode());
		assertEquals(a.hashCode(), b.hashCode());
		assertFalse(a.equals(new SimpleFile("same")));
	}

	@Test
	public void folderListsFoldersFirstEachByName() {
		Folder top = new Folder("top");
		SimpleFile b = WorkspaceHelpersTest.put(new SimpleFile("b"), top);
		Folder z = WorkspaceHelpersTest.put(new Folder("z"), top);
		SimpleFile a = WorkspaceHelpersTest.put(new SimpleFile("a"), top);
		Folder y = WorkspaceHelpersTest.put(new Folder("y"), top);
		SimpleFile inner = WorkspaceHelpersTest.put(new SimpleFile("aa"), z);
		// Folders come first by name, then files by name; the recursive listing holds only files,
		// including aa from z, in the order a, aa, b.
		assertEquals(asList(y, z, a, b), top.list());
		assertEquals(asList(a, inner, b), top.listFilesRecursive());

		// The clone copies the whole tree; its own parent is null, and its child folders point at
		// the copy, not at the original.
		Folder copy = (Folder) top.clone();
		assertEquals("top", copy.getName());
		assertNull(copy.getParent());
		assertSame(copy, copy.listFolders().get(1).getParent());
		// listFolders is in name order, so index 1 is the copy of z, which still holds aa.
		assertEquals("aa", copy.listFolders().get(1).list().get(0).getName());
	}

	@Test
	public void referencesAndCopies() {
		Folder folder = new Folder("folder");
		SimpleFile target = new SimpleFile("target");
		target.setDescription("described");
		EntityReference ref = WorkspaceHelpersTest.put(new EntityReference(target), folder);
		// A new reference takes its name from the target, but it can be renamed, and clone keeps
		// the new name and the same target.
		assertEquals("target", ref.getName());
		ref.setName("renamed");
		EntityReference copy = (EntityReference) ref.clone();
		assertEquals("renamed", copy.getName());
		assertSame(target, copy.getReference());
		assertSame(folder, copy.getParent());

		SimpleFile fileCopy = (SimpleFile) target.clone();
		assertEquals("target", fileCopy.getName());
		// Cloning a SimpleFile keeps the name but not the description.
		assertNull(fileCopy.getDescription());

		DocumentReference doc = new DocumentReference();
		doc.setId(7);
		doc.setAuthors("Authors");
		doc.setTitle("Title");
		doc.setDoi("10.1/x");
		DocumentReference docCopy = doc.cloneDocument();
		assertNotSame(doc, docCopy);
		// cloneDocument gives a new object with id 0 that keeps the other fields.
		assertEquals(0, docCopy.getId());
		assertEquals("10.1/x", docCopy.getDoi());
		// toString puts authors and title each on its own line, and an empty document gives an
		// empty string.
		assertEquals("Authors\nTitle\n", docCopy.toString());
		assertEquals("", new DocumentReference().toString());
	}
}
