/*
 * Checks that the static helpers of AbstractWorkspace and EmbeddedWorkspace give the same answers
 * on a small tree built in memory: A holds B, B holds c, and loose has no parent. Nothing is
 * stored; the tree is made again for each test from the field initializers.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The static helpers that {@link AbstractWorkspace} and {@link EmbeddedWorkspace} each hold.
 */
public class WorkspaceHelpersTest {

	Folder a = new Folder("A");
	/**
	 * The initializers run in order, so a exists before b is put into it.
	 */
	Folder b = put(new Folder("B"), a);
	SimpleFile c = put(new SimpleFile("c"), b);
	SimpleFile loose = new SimpleFile("loose");

	/**
	 * Sets both the child's parent and the parent's list of children, so the tree can be walked in
	 * either direction.
	 */
	static <F extends WorkspaceFile> F put(F file, Folder parent) {
		file.setParent(parent);
		parent.add(file);
		return file;
	}

	@Test
	public void reduceToHighestElementsDropsDescendants() {
		List<WorkspaceFile> all = asList(c, a, b, loose);
		// c and b lie under a and are dropped; the remaining elements keep their input order, a
		// before loose.
		assertEquals(asList(a, loose), AbstractWorkspace.reduceToHighestElements(all));
		assertEquals(asList(a, loose), EmbeddedWorkspace.reduceToHighestElements(all));
		assertEquals(asList(b), AbstractWorkspace.reduceToHighestElements(asList(b, c)));
		assertEquals(asList(b), EmbeddedWorkspace.reduceToHighestElements(asList(b, c)));
	}

	@Test
	public void canMoveFileRefusesParentItselfAndSubfolders() {
		for (boolean embedded : new boolean[] { false, true }) {
			// A null target is allowed, and so is c into a; c into b, its current parent, a into
			// b, its subfolder, and a into itself are all refused.
			assertTrue(canMove(embedded, c, null));
			assertTrue(canMove(embedded, c, a));
			assertFalse(canMove(embedded, c, b));
			assertFalse(canMove(embedded, a, b));
			assertFalse(canMove(embedded, a, a));
		}
	}

	static boolean canMove(boolean embedded, WorkspaceFile file, Folder target) {
		return embedded ? EmbeddedWorkspace.canMoveFile(file, target) : AbstractWorkspace.canMoveFile(file, target);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void filterUnwrapsReferencesAndSearchesFolders() {
		// The reference wraps loose, folder a holds c further down, and the string is not an
		// entity.
		List<Object> elements = asList(new EntityReference(loose), a, "not an entity");
		List<BaseEntity> files = AbstractWorkspace.filter(elements, SimpleFile.class);
		// The reference is unwrapped to loose, and c is found by searching through a.
		assertEquals(asList(loose, c), files);
		assertEquals(asList(loose, c), EmbeddedWorkspace.filter(elements, SimpleFile.class));
		// With Folder as the class the result is a alone, not B inside it.
		assertEquals(asList(a), AbstractWorkspace.filter(elements, Folder.class));
		// Without a class, the filter unwraps the reference and keeps a, but drops the string and
		// does not descend into a.
		assertEquals(asList(loose, a), AbstractWorkspace.filter(elements));
		assertEquals(asList(loose, a), EmbeddedWorkspace.filter(elements));
	}
}
