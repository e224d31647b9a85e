package epos.workspace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.compass.annotations.Searchable;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;

/**
 * A {@link Folder} is a (named) container to store {@link WorkspaceFile}s,
 * including other {@link Folder}s.
 * 
 * @see BaseEntity
 * @see EntityReference
 */
@Entity
@Searchable
@Extension(value = "EposCore@File", parameter = @Parameter(id = "name", value = "Folder"))
public class Folder extends WorkspaceFile implements PersistenceWeaved, PersistenceWeavedFetchGroups,
		PersistenceWeavedChangeTracking {

	/** Serial Version UID */
	private static final long serialVersionUID = -3792743822458417650L;

	/** The children of this folder */
	@OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.LAZY, mappedBy = "parent")
	private List<WorkspaceFile> children;

	/**
	 * Empty constructor.
	 */
	protected Folder() {
		// The cast selects Folder(String). A bare null would be ambiguous between Folder(String)
		// and Folder(Folder).
		this((String) null);
	}

	/**
	 * Creates a new folder with the given name.
	 * 
	 * @param name the name of the folder.
	 */
	public Folder(final String name) {
		// set the name of this folder
		super.setName(name);
	}

	/**
	 * Creates a new {@link Folder} from the given one.
	 * 
	 * @param copy The folder to copy.
	 */
	public Folder(Folder copy) {
		// Deep copy: children are cloned, and child folders recurse through this constructor, so
		// cost grows with the whole subtree. The copy gets no parent of its own.
		this(copy.getName());
		// Copy the elements.
		for (WorkspaceFile child : copy.getChildren()) {
			WorkspaceFile childClone = (WorkspaceFile) child.clone();
			// The parent is set before adding because the relation is mapped by "parent" on the
			// child side. Both sides must agree.
			childClone.setParent(this);
			this.getChildren().add(childClone);
		}
	}

	/**
	 * Returns a list of all children of this folder. This list contains all
	 * {@link WorkspaceFile}s contained in this folder, including {@link Folder}
	 * s. The folders come first, then the other files, each ordered by
	 * {@link WorkspaceFile#getName()}.
	 * 
	 * @return a list of all children in this folder.
	 */
	public List<WorkspaceFile> list() {
		// The two groups are sorted separately, so e.g. folder "z" comes before file "a".
		List<WorkspaceFile> all = new ArrayList<WorkspaceFile>();
		all.addAll(this.listFolders());
		all.addAll(this.listFiles());
		return all;
	}

	/**
	 * Returns a list of all children of this folder that are not a {@link Folder}.
	 * The returned {@link List} is ordered by {@link WorkspaceFile#getName()}.
	 * <p>
	 * <i>NOTE:</i> The returned list is no longer linked to the internal one, and
	 * therefore changes in the children of this folder will not be reflected in the
	 * returned list.
	 * 
	 * @return a list of all WorkspaceFile.
	 */
	public List<WorkspaceFile> listFiles() {

		List<WorkspaceFile> all = new ArrayList<WorkspaceFile>();

		// get all entries from the children list
		for (WorkspaceFile w : this.getChildren()) {
			// Subclasses of Folder count as folders here and are left out.
			if (!(w instanceof Folder)) {
				// it's a workspace file: add it to the list
				all.add(w);
			}
		}

		// sort the list using the comparator and return it
		Collections.sort(all, createNameComparator());
		return all;
	}

	/**
	 * Returns a list of all children of this folder that are a {@link Folder}. The
	 * returned {@link List} is ordered by {@link WorkspaceFile#getName()}.
	 * <p>
	 * <i>NOTE:</i> The returned list is no longer linked to the internal one, and
	 * therefore changes in the children of this folder will not be reflected in the
	 * returned list.
	 * 
	 * @return a list of all child folders.
	 */
	public List<Folder> listFolders() {

		List<Folder> all = new ArrayList<Folder>();

		// get all entries from the children list
		for (WorkspaceFile w : this.getChildren()) {
			if (w instanceof Folder) {
				// it's a folder: add it to the list
				all.add((Folder) w);
			}
		}

		// sort the list using the comparator and return it
		Collections.sort(all, createNameComparator());
		return all;
	}

	/**
	 * Returns a recursive list of all children of this folder that are not a
	 * {@link Folder}. The returned {@link List} is ordered by
	 * {@link WorkspaceFile#getName()}.
	 * <p>
	 * <i>NOTE:</i> The returned list is no longer linked to the internal one, and
	 * therefore changes in the children of this folder will not be reflected in the
	 * returned list.
	 * 
	 * @return a list of all WorkspaceFile.
	 */
	public List<WorkspaceFile> listFilesRecursive() {

		List<WorkspaceFile> all = new ArrayList<WorkspaceFile>();

		// get all entries from the children list
		for (WorkspaceFile w : this.getChildren()) {
			// Subfolders contribute only their files. Each level sorts, and the final sort merges
			// all levels by name, so the result is not grouped by folder.
			if (!(w instanceof Folder)) {
				// it's a workspace file: add it to the list
				all.add(w);
			} else {
				// iterate recursive
				all.addAll(((Folder) w).listFilesRecursive());
			}
		}

		// sort the list using the comparator and return it
		Collections.sort(all, createNameComparator());
		return all;
	}

	/**
	 * Returns <code>true</code> if the given workspace file is contained in this
	 * folder.
	 * 
	 * @param entity the workspace file to look for.
	 * @return <code>true</code> if the given workspace file is contained.
	 */
	public boolean contains(WorkspaceFile entity) {
		// Membership uses WorkspaceFile.equals on the direct children only, not the subtree.
		return this.getChildren().contains(entity);
	}

	/**
	 * Adds the given workspace file to this folder.
	 * 
	 * @param entity the entity to add to this folder.
	 * @return true if the given workspace file is added.
	 */
	protected boolean add(WorkspaceFile entity) {
		// This only changes the list. The entity's parent is not set here, so callers must keep
		// both sides in step.
		return this.getChildren().add(entity);
	}

	/**
	 * Removes the given workspace file from this folder.
	 * 
	 * @param entity the entity to remove.
	 * @return true if the entity was contained.
	 */
	protected boolean remove(WorkspaceFile entity) {
		return this.getChildren().remove(entity);
	}

	/**
	 * Sets the list of all children of this folder.
	 * 
	 * @param children the children.
	 */
	protected void setChildren(List<WorkspaceFile> children) {
		_persistence_setchildren(children);
	}

	/**
	 * Returns the list of all children of this workspace. This list contains all
	 * children including {@link Folder}s.
	 * 
	 * @return the list of all children.
	 */
	protected List<WorkspaceFile> getChildren() {
		// A null list, on a new folder or after setChildren(null), is replaced by an empty one, so
		// callers never get null. Replacing it also fires a property change.
		if (_persistence_getchildren() == null)
			_persistence_setchildren(new ArrayList<WorkspaceFile>());
		return _persistence_getchildren();
	}

	/** {@inheritDoc} */
	@Override
	public Object clone() {
		return new Folder(this);
	}

	@Override
	public Object _persistence_post_clone() {
		// the clone carries no session state
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		_persistence_id = null;
		// Folder has no value holder to clone, so only session state is cleared.
		_persistence_cacheKey = null;
		return this;
	}

	public List _persistence_getchildren() {
		// The fetch check loads children on a partially fetched folder before the field is
		// returned.
		_persistence_checkFetched("children");
		return children;
	}

	public void _persistence_setchildren(List children) {
		// Reading first runs the fetch check, so the change event reports the loaded old list.
		_persistence_getchildren();
		_persistence_propertyChange("children", this.children, children);
		this.children = children;
	}
}
