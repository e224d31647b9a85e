package epos.workspace;

import java.util.List;

/**
 * A {@link FileSystem} interface to provide a filesystem view on the workspace
 * files and to manipulate them in one method call.
 */
public interface FileSystem {

    //
    // methods to operate on the filesystem
    //

    /**
     * Add a {@link FileSystemListener} to the filesystem.
     * 
     * @param l the listener.
     */
    public void addFilesystemListener(FileSystemListener l);

    /**
     * Removes a {@link FileSystemListener} from the filesystem.
     * 
     * @param l the listener.
     */
    public void removeFilesystemListener(FileSystemListener l);

    /**
     * Adds the {@link WorkspaceFile}s in the given {@link List} to the given
     * {@link Folder}.
     * 
     * 
     * @param entities
     *            list of entities
     * @param folder
     *            the folder where the entities will be added
     */
    public <I extends WorkspaceFile> List<I> createFiles(List<I> entities, Folder folder) throws FileSystemException, VersionException;

    /**
     * Saves the given files and returns them with the same element type. Like the other mutating
     * methods it may throw VersionException; only refreshFiles cannot.
     */
    public <I extends WorkspaceFile> List<I> saveFiles(List<I> entities) throws FileSystemException, VersionException;

    /**
     * Moves the {@link WorkspaceFile}s in the given {@link List} to the given
     * {@link Folder}.
     * 
     * @param entities
     *            list of entities
     * @param folder
     *            the folder where the entities will be moved
     */
    public void moveFiles(List<? extends WorkspaceFile> entities, Folder folder) throws FileSystemException, VersionException;

    /**
     * Removes the given files.
     */
    public void removeFiles(List<? extends WorkspaceFile> entities) throws FileSystemException, VersionException;

    /**
     * Refreshes the given files.
     */
    public <I extends WorkspaceFile> List<I> refreshFiles(List<I> entities) throws FileSystemException;

        /**
         * Copies the given {@link WorkspaceFile}s to the given {@link Folder}.
         */
        <I extends WorkspaceFile>  List<I> copyFiles(List<I> entities, Folder folder) throws FileSystemException, VersionException;

    public List<WorkspaceFile> getRootElements();
    
    public Folder[] getPathTo(Folder target); 
}
