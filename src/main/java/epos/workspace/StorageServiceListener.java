package epos.workspace;

/**
 * Listens to the storage operations of a workspace and may veto them.
 * 
 * @see Workspace#addStorageServiceListener(StorageServiceListener)
 */
public interface StorageServiceListener {

	/**
	 * Asked before entities are persisted or saved.
	 * 
	 * @return a message that stops the operation, or null to allow it
	 */
	public String canSave(StorageServiceEvent event);

	/**
	 * Asked before entities are removed.
	 * 
	 * @return a message that stops the operation, or null to allow it
	 */
	public String canRemove(StorageServiceEvent event);

	/**
	 * Called when entities have been persisted or saved.
	 */
	public void entitiesSaved(StorageServiceEvent event);

	/**
	 * Called when entities have been removed.
	 */
	public void entitiesRemoved(StorageServiceEvent event);

	/**
	 * Called when a global transaction begins or ends.
	 */
	public void globalTransactionEvent(Workspace workspace);
}
