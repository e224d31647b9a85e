package epos.workspace;

import java.util.Collection;
import java.util.List;

/**
 * A workspace stores entities and the links between them.
 */
public interface Workspace {

	/**
	 * Registers a listener for storage events.
	 */
	public void addStorageServiceListener(StorageServiceListener listener);

	/**
	 * Removes a listener for storage events.
	 */
	public void removeStorageServiceListener(StorageServiceListener listener);

	/**
	 * Registers a listener for link events.
	 */
	public void addLinkListener(LinkListener listener);

	/**
	 * Removes a listener for link events.
	 */
	public void removeLinkListener(LinkListener listener);

	/**
	 * Finds the entity with the given id.
	 */
	public BaseEntity find(Object key) throws StorageServiceException;

	/**
	 * Stores new entities.
	 */
	public <I extends BaseEntity> List<I> persist(Collection<I> entities) throws StorageServiceException;

	/**
	 * Reloads the entities from the store.
	 */
	public <I extends BaseEntity> List<I> refresh(Collection<I> entities) throws StorageServiceException;

	/**
	 * Merges the entity into the store.
	 */
	public BaseEntity merge(BaseEntity entity) throws StorageServiceException;

	/**
	 * Removes the entities, their links, hard-link targets and folder contents.
	 */
	public void remove(Collection<? extends BaseEntity> toRemove) throws StorageServiceException;

	/**
	 * Stores changes of entities that are stored already.
	 */
	public <I extends BaseEntity> List<I> save(Collection<I> entities) throws StorageServiceException, VersionException;

	/**
	 * Runs a JPQL query.
	 */
	public List<BaseEntity> query(String query) throws StorageServiceException;

	/**
	 * Stores the given links.
	 */
	public void saveLinks(List<Link> links);

	/**
	 * Removes the given links.
	 */
	public void removeLinks(List<Link> links);

	/**
	 * Creates a link.
	 */
	public Link createLink(BaseEntity source, BaseEntity target, boolean hard);

	/**
	 * Creates a named link.
	 */
	public Link createLink(BaseEntity source, BaseEntity target, String name, boolean hard);

	/**
	 * Stores new links.
	 */
	public void createLinks(List<Link> links);

	/**
	 * Removes a link.
	 */
	public Link removeLink(Link link);

	/**
	 * Returns the links from the given entity.
	 */
	public List<Link> getOutgoingLinks(BaseEntity source);

	/**
	 * Returns the links to the given entity.
	 */
	public List<Link> getIncomingLinks(BaseEntity target);

	/**
	 * Returns all entities of the given class.
	 */
	public <I extends BaseEntity> List<I> getAll(Class<I> clazz) throws Exception;

	/**
	 * Adds all entities of the given class to the given list, which is returned.
	 */
	public <I extends BaseEntity> List<I> getAll(Class<I> clazz, List<I> list) throws Exception;

	/**
	 * Begins a global transaction.
	 */
	public boolean beginTransaction();

	/**
	 * Ends the global transaction.
	 */
	public boolean endTransaction();

	/**
	 * Tells whether a global transaction is open.
	 */
	public boolean isTransactionActive();
}
