package epos.workspace;

/**
 * Firer of this interface will indicate events in the filesystem. Passed files
 * <strong>must</strong> not differ but be the exact same in all methods. This
 * condition is needed e.g. to process an undo operation.
 * 
 * 
 * @see FileSystem#addFilesystemListener(FileSystemListener)
 */
public interface FileSystemListener {

    /**
     * Called when files have been added.
     * 
     * @param event the event.
     * @see FileSystemEvent#getFiles()
     */
    public void fileAdded(FileSystemEvent event);

    /**
     * Called when files have been changed.
     * 
     * @param event the event.
     * @see FileSystemEvent#getFiles()
     */
    public void fileChanged(FileSystemEvent event);

    /**
     * Called when files have been directly removed.
     * 
     * @param event the event.
     * @see FileSystemEvent#getFiles()
     */
    public void fileRemoved(FileSystemEvent event);

    /**
     * Called when files have been indirectly removed (moved or deleted to
     * folder), but may be re-added later.
     * 
     * @param event the event.
     * @see FileSystemEvent#getFiles()
     */
    public void fileTemporaryRemoved(FileSystemEvent event);
}
