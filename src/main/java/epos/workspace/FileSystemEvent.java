package epos.workspace;

import java.util.EventObject;

/**
 * Tells file system listeners which files changed, in which parent folders and at which indices.
 */
public class FileSystemEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private final Folder[] parents;

	private final int[] indices;

	private final WorkspaceFile[] files;

	/**
	 * Creates an event of the given file system.
	 */
	public FileSystemEvent(Object source, Folder[] parents, int[] indices, WorkspaceFile[] files) {
		super(source);
		this.parents = parents;
		this.indices = indices;
		this.files = files;
	}

	/**
	 * Returns the parent folders (null for the root).
	 */
	public Folder[] getParents() {
		return parents;
	}

	/**
	 * Returns the indices of the files in their parents.
	 */
	public int[] getIndices() {
		return indices;
	}

	/**
	 * Returns the files concerned.
	 */
	public WorkspaceFile[] getFiles() {
		return files;
	}
}
