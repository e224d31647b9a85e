package epos.workspace;

import java.util.Comparator;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;

import org.compass.annotations.Searchable;
import org.java.plugin.extension.annotations.Extension;

/**
 * An entity of the workspace file system, held in a parent {@link Folder} or at the root.
 */
@Entity
@Searchable
@NamedQuery(name = "rootelements", query = "SELECT f FROM WorkspaceFile f WHERE f.parent IS NULL")
@Extension("EposCore@Entity")
public abstract class WorkspaceFile extends BaseEntity {

	private static final long serialVersionUID = 1L;

	/** The folder holding this file, null at the root */
	@ManyToOne
	private Folder parent;

	/**
	 * Returns the folder holding this file, or null at the root.
	 */
	public Folder getParent() {
		return _persistence_getparent();
	}

	/**
	 * Sets the folder holding this file.
	 */
	public void setParent(Folder parent) {
		_persistence_setparent(parent);
	}

	/**
	 * Returns a copy of this file.
	 */
	@Override
	public abstract Object clone();

	/**
	 * Creates a comparator that orders files by name.
	 */
	public static Comparator<WorkspaceFile> createNameComparator() {
		return Comparator.comparing(WorkspaceFile::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()));
	}

	public Folder _persistence_getparent() {
		_persistence_checkFetched("parent");
		return parent;
	}

	public void _persistence_setparent(Folder parent) {
		_persistence_getparent();
		_persistence_propertyChange("parent", this.parent, parent);
		this.parent = parent;
	}
}
