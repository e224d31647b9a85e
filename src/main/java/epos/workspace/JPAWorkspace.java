/*
 * Stores workspace entities and the links between them through JPA entity managers, and lays a
 * folder-and-file view over that storage, with optional full-text search. Each write operation
 * asks the nested DBFactory for a manager, starts a transaction on it, changes entities and
 * commits through closeManager. On failure, rollbackManager undoes the work. While a global
 * transaction is open through beginTransaction(), every operation receives the same manager and
 * its per-call commits are skipped until endTransaction(). Removal first gathers links, following
 * hard links and folder children, and deletes those links before the entities they join. Storage,
 * link and file-system events fire after closeManager returns.
 */
package epos.workspace;

import epos.util.MessageService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityExistsException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.EntityTransaction;
import javax.persistence.OptimisticLockException;
import javax.persistence.Query;
import javax.persistence.RollbackException;

import org.apache.log4j.Logger;
import org.compass.core.Compass;
import org.compass.core.CompassHit;
import org.compass.core.CompassHits;
import org.compass.core.CompassSearchSession;
import org.compass.gps.CompassGps;
import org.compass.gps.CompassGpsDevice;
import org.compass.gps.device.jpa.JpaGpsDevice;
import org.compass.gps.device.jpa.embedded.eclipselink.EclipseLinkHelper;
import org.compass.gps.impl.SingleCompassGps;
import org.eclipse.persistence.expressions.Expression;
import org.eclipse.persistence.expressions.ExpressionBuilder;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.java.plugin.extension.InstanceFactory;

/**
 * Every operation goes through the single DBFactory in emf, and fileSystemListener is one plain
 * list read by every file operation. compass is set only when search is enabled at construction.
 */
public class JPAWorkspace extends AbstractWorkspace implements FileSystem,
		SearchService<BaseEntity> {

	private static final long serialVersionUID = 8284549478052164841L;

	private transient Logger log = Logger.getLogger(JPAWorkspace.class);

	/**
	 * Holds the DBFactory wrapper, not the JPA factory itself, so manager creation, commit and
	 * rollback for every method run through its rules.
	 */
	protected transient DBFactory emf;
	protected transient List<FileSystemListener> fileSystemListener;
	/**
	 * Stays null unless search was enabled and booted, and search returns an empty list while it
	 * is null.
	 */
	private Compass compass;
	

	/**
	 * Search is off, and each operation gets its own entity manager unless a global transaction is
	 * open.
	 */
	public JPAWorkspace(EntityManagerFactory emf ){
		this(emf,false,false);
	}

	/**
	 * With searchEnabled, a Compass instance is built from the EclipseLink factory and a gps
	 * device named "jpa" is started to mirror JPA entities into the index. Any exception while
	 * booting is only logged, not rethrown, so construction itself does not fail.
	 */
	public JPAWorkspace(EntityManagerFactory emf, boolean searchEnabled, boolean useSingleEntityManager) {

		try {
			fileSystemListener = new ArrayList<FileSystemListener>();
			this.emf = new DBFactory(emf,useSingleEntityManager);
			if (searchEnabled) {
				compass = EclipseLinkHelper.getCompass(emf);
				CompassGps gps = new SingleCompassGps(compass);
				CompassGpsDevice jpaDevice = new JpaGpsDevice("jpa", emf);
				gps.addGpsDevice(jpaDevice);
				gps.start();
			}
		} catch (Exception e) {
			log.error("Error while booting database :" + e.getMessage(), e);
		}
	}

	/**
	 * Returns an empty list without searching when search is off or the query is null or blank.
	 * Otherwise each hit's data is cast to BaseEntity and paired with its score, in the order
	 * Compass yields the hits.
	 */
	public List<SearchResult<BaseEntity>> search(String query) {
		if (compass == null || query == null || query.trim().length() == 0)
			return Collections.emptyList();

		/* Search compass */
		CompassSearchSession session = compass.openSearchSession();
		ArrayList<SearchResult<BaseEntity>> list = new ArrayList<SearchResult<BaseEntity>>();
		try {
			CompassHits hits = session.find(query);
			Iterator it = hits.iterator();

			while (it.hasNext()) {
				CompassHit hit = (CompassHit) it.next();

				SearchResult<BaseEntity> r = new SearchResult<BaseEntity>(
						(BaseEntity) hit.getData(), hit.getScore());
				list.add(r);
			}
		} finally {
			// Closing in finally releases the search session even when find or the cast throws.
			session.close();
		}
		return list;
	}

	@Override
	public BaseEntity find(Object key) throws StorageServiceException {
		EntityManager m = emf.createManager();
		BaseEntity file = m.find(BaseEntity.class, key);
		emf.closeManager(m);
		return file;
	}

	/**
	 * canSave runs first and may refuse the whole batch. Only entities whose id is 0 are
	 * persisted; the others pass through untouched but still appear in the returned list in input
	 * order. For example, input [new with id 0, stored with id 7] persists only the first and
	 * returns both. closeManager commits, and then the persist event receives the full list.
	 */
	public <I extends BaseEntity> List<I> persist(Collection<I> entities) throws StorageServiceException {
		canSave(entities,StorageServiceEvent.Type.Persist);
		EntityManager entityManager = emf.createManager();
		List<I> returns = new ArrayList<I>();
		emf.beginTransaction(entityManager);
		for (I e : entities) {
			
				try {
					if(e.getId() == 0L){
						e.preStorage(entityManager);
						entityManager.persist(e);
						e.postStorage(entityManager);
					}
				} catch (EntityExistsException exists){
					// Rolls back and closes the manager so that no entity of this batch is stored
					// when one already exists.
					emf.rollbackManager(entityManager);
					throw new StorageServiceException("Entity exists already");
				}
			finally {
			 // Runs for every entity, including those skipped because they already have an id.
			 // When the catch rethrows, the partial list is dropped along with the exception.
			 returns.add(e);
			}
		}
		emf.closeManager(entityManager);
		firePersistEvent(returns);
		return returns;
	}

	/**
	 * Reloads each entity's state from the database. No transaction is begun, so closeManager only
	 * closes or skips the manager. The result keeps input order, holding either the refreshed
	 * object itself or a freshly found copy.
	 */
	public <I extends BaseEntity> List<I> refresh(Collection<I> entities) throws StorageServiceException {



		EntityManager entityManager = emf.createManager();
		List<I> returns = new ArrayList<I> ();
		for (I e : entities) {
			
			try {
				try {
					// refresh throws IllegalArgumentException for an instance this manager does
					// not manage. The inner catch then loads a copy by id through find, which uses
					// its own manager. The raw List cast is needed because find returns
					// BaseEntity, not I.
					entityManager.refresh(e);
					returns.add(e);
				} catch (IllegalArgumentException detached){
					/* detached entity, load it again by id */
					((List) returns).add(find(e.getId()));
				}
			}
			catch (IllegalArgumentException illegal){
				log.error("Entity was not stored before and can not be updated! ",illegal);
				emf.rollbackManager(entityManager);
				throw new StorageServiceException("Entity was not stored before and can not be updated!",illegal);
			}
			catch (EntityNotFoundException notFound){
				log.error("Entity not found for update! ",notFound);
				// A row deleted since the entity was loaded ends the whole refresh with a rollback
				// and a StorageServiceException.
				emf.rollbackManager(entityManager);
				throw new StorageServiceException("Entity was not found and can not be refreshed!",notFound);
			}
		}

		emf.closeManager(entityManager);
		return returns;



	}

	/**
	 * Collects the links of an entity, following hard links to their targets
	 * and folders to their children.
	 */

	protected void collectLinks(BaseEntity entity, EntityManager manager,
			List<? super BaseEntity> entities, List<? super Link> links)
			throws StorageServiceException {

		// Incoming links are recorded, but their sources are not visited.
		for (Link link : getIncomingLinks(entity, manager)) {
			if (!links.contains(link))
				links.add(link);

		}
		// Outgoing hard links lead recursively into their targets, so those targets and their own
		// links join the result. Soft links are only recorded.
		for (Link link : getOutgoingLinks(entity, manager)) {
			if (!links.contains(link)) {
				links.add(link);
			
				// A link already collected has had its target visited, so a cycle of hard links ends.
				if(link.isHardLink())
					collectLinks(link.getTarget(), manager, entities, links);
			}
		}
		
		// The entity is added after its hard-link targets have been visited, so targets come
		// before it in entities. contains relies on equals to avoid duplicates.
		if (!entities.contains(entity))
			entities.add(entity);
		

		// Every descendant of a folder is visited the same way, so its links and hard-link targets
		// are gathered too.
		if (entity instanceof Folder) {

			for (WorkspaceFile child : ((Folder) entity).list())
				collectLinks(child, manager, entities, links);
			
		}

	}
	
	/**
	 * Works like collectLinks for a batch, fetching the links of all given entities in one query.
	 * A hard link is followed only when its source is one of the given entities, so hard links
	 * pointing into the batch from outside are recorded but not followed.
	 */
	protected void collectAllLinks(List<BaseEntity> entity, EntityManager manager,
				List<? super BaseEntity> entities, List<? super Link> links)
				throws StorageServiceException {
	
			List<Link> allLinks = getAllLinks(entity, manager);
			for (Link link : allLinks) {
							 if (!links.contains(link))
								 links.add(link);
							 if(entity.contains(link.getSource()) && link.isHardLink())
								 collectLinks(link.getTarget(),manager,entities,links);
							
			}
			// The given entities are added after the hard-link targets found above, then their
			// folder contents are walked through collectLinks.
			for(BaseEntity baseEntity:entity){
				if (!entities.contains(baseEntity))
					 entities.add(baseEntity);
			}
			for (BaseEntity baseEntity : entity) if (baseEntity instanceof Folder) {

				for (WorkspaceFile child : ((Folder) baseEntity).list())
					collectLinks(child, manager, entities, links);
				
			}

		}

	/**
	 * Runs in one transaction: gather links, let canRemove check the expanded set, delete links,
	 * remove files through removeFiles, remove the remaining entities, commit, then fire events.
	 */
	public void remove(Collection<? extends BaseEntity> toRemove)
			throws StorageServiceException {
		EntityManager entityManager = emf.createManager();
		emf.beginTransaction(entityManager);
		/* check for links that woul be skrewed! */

		List<Link> allLinks = new ArrayList<Link> ();
		ArrayList<BaseEntity> entities = new ArrayList<BaseEntity>(toRemove.size());

		// toRemove must really be a List, or this cast throws ClassCastException.
		collectAllLinks((List<BaseEntity>)toRemove, entityManager, entities, allLinks);


		// canRemove sees the expanded set, including hard-link targets and folder contents, not
		// just toRemove.
		canRemove(entities);
		/* remove links first */
		
		
		for (Link link : allLinks) {
			// Links go first, so none still refers to an entity deleted below.
			entityManager.remove(link);
		}
		 
		
		/* remove files from workspace ! */
		List<WorkspaceFile> files = new ArrayList<WorkspaceFile>();
		for (BaseEntity e : entities) {
			if (e instanceof WorkspaceFile) {
				files.add((WorkspaceFile) e);
			}
		}
		
		FileSystemEvent fileEvent = null;
		// With no files among the entities, fileEvent stays null and file-system listeners get no
		// call.
		if(files.size()>0)
			fileEvent = removeFiles(files, entityManager);
		
		
		/* all entities, that are no files */
		for (BaseEntity e : entities) {
			// An interrupt rolls back everything done in this call, including links and files
			// already removed, and returns without firing any event.
			if (Thread.interrupted()) {
				entityManager.getTransaction().rollback();
				emf.closeManager(entityManager);
				return;
			}

			// Files were already deleted by removeFiles above.
			if(e instanceof WorkspaceFile) continue;

			try {
				e.preRemove(entityManager);
				
				boolean updated = false;
				try{
						// getReference gives a managed instance for a possibly detached entity. If
						// it fails, updated stays false and the entity is skipped with a warning
						// rather than failing the whole removal.
						e = entityManager.getReference(e.getClass(), e.getId());
						updated = true;
						
					}  catch (Exception updateError){}
				
					if(updated) {
						entityManager.remove(e);
						e.postRemove(entityManager);
					} else {
						log.warn("Unable to update "+e+" with id "+e.getId()+". Skipping removal");
					}
				}  catch (Exception ex) {
				// Any other failure rolls back the whole transaction, so links and files removed
				// earlier in this call are restored too.
				emf.rollbackManager(entityManager);
				ex.printStackTrace();
				throw new StorageServiceException("Error while removing "+e+" : "
						+ ex.getMessage(), ex);
			}
		}
		
		

		try {
			// The commit happens here, and a failure is reported as StorageServiceException.
			emf.closeManager(entityManager);
		} catch (Exception rollBak) {
			throw new StorageServiceException(
					"Error while committing changes! Undo last operation.",
					rollBak);
		}
		
		/* if successfully committed, fire removeEvent for all enteties */
		fireLinksRemoved(allLinks);
		// Events fire only after closeManager returned, in this order: links, entities, then
		// file-system listeners.
		fireRemoveEvent(entities);
		if(fileEvent!=null)
			for(FileSystemListener l: fileSystemListener)
				l.fileRemoved(fileEvent);
		
	}

	/**
	 * canSave may refuse the batch. Each entity is merged, and the returned list holds the managed
	 * copies from merge, not the input objects. A version conflict detected by merge rolls back
	 * and raises VersionException. A conflict that surfaces only at commit comes out of
	 * closeManager as StorageServiceException.
	 */
	public <I extends BaseEntity> List<I> save(Collection<I> entities) throws StorageServiceException, VersionException {
		canSave(entities,StorageServiceEvent.Type.Update);
		EntityManager entityManager = emf.createManager();
		List<I> returns = new ArrayList<I>();

		emf.beginTransaction(entityManager);
		for (I e : entities) {
			
				try {
					e.preStorage(entityManager);
					e = entityManager.merge(e);
					e.postStorage(entityManager);
				} catch (OptimisticLockException versionMisspatch){
					log.error("Optimistic Locking Exception while storing "+e);
					emf.rollbackManager(entityManager);
					throw new VersionException();
				}
				returns.add(e);
			
		}

		try {
			emf.closeManager(entityManager);
		} catch (RollbackException rollBak) {
			throw new StorageServiceException(
					"Error while commiting changes! Undo last operation.",
					rollBak);
		}
		 fireSaveEvent(returns);
		return returns;
	}
	
	/**
	 * No transaction is begun, so closeManager has nothing to commit. The merged copy is written
	 * only if this manager is inside a transaction committed elsewhere.
	 */
	public BaseEntity merge(BaseEntity entity) throws StorageServiceException {
		EntityManager em = emf.createManager();
		BaseEntity merged = em.merge(entity);
		emf.closeManager(em);
		return merged;
	}

	/**
	 * Runs a JPQL string and returns its rows cast to BaseEntity. The transaction begun here is
	 * committed by closeManager even though nothing is written.
	 */
	public List<BaseEntity> query(String query) throws StorageServiceException {
		EntityManager entityManager = emf.createManager();
		emf.beginTransaction(entityManager);
		Query q = entityManager.createQuery(query);
		if (q == null) {
			log.error("Error while creating query for :" + query);
			emf.closeManager(entityManager);
			throw new StorageServiceException("Error while creating query");
		}
		List<BaseEntity> l = q.getResultList();
		emf.closeManager(entityManager);
		return l;
	}

	public DBFactory getDBFactory() {
		return emf;
	}

	/* Link storage API */

	public void saveLinks(List<Link> links) {
		// All links are persisted in one transaction. A commit failure becomes an unchecked
		// RuntimeException, and listeners hear of the links only after the commit.
		EntityManager m = emf.createManager();
		emf.beginTransaction(m);
		for (Link link : links)
			m.persist(link);
		try {
			emf.closeManager(m);
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		fireLinksCreated(links);
	}

	public void removeLinks(List<Link> links) {
		EntityManager m = emf.createManager();
		emf.beginTransaction(m);
		for (Link link : links) {
			// Each link is merged first because remove needs a managed instance and the given link
			// may be detached.
			link = m.merge(link);
			m.remove(link);
		}
		try {
			emf.closeManager(m);
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		fireLinksRemoved(links);
	}

	/**
	 * Creates an unnamed link.
	 */
	public Link createLink(BaseEntity source, BaseEntity target, boolean hard) {
		return createLink(source, target, null, hard);
	}

	/**
	 * A source or target with id 0 or below is persisted in the same transaction, so the stored
	 * link never refers to an unsaved entity. Unlike saveLinks and createLinks, no link event
	 * fires.
	 */
	public Link createLink(BaseEntity source, BaseEntity target, String name,
			boolean hard) {
		Link link = new Link(source, target, name, hard);
		EntityManager m = emf.createManager();
		emf.beginTransaction(m);
		if (source.getId() <= 0)
			m.persist(source);
		if (target.getId() <= 0)
			m.persist(target);

		m.persist(link);
		try {
			emf.closeManager(m);
			return link;
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same as saveLinks: one transaction, an unchecked exception on commit failure, and an event
	 * after commit.
	 */
	public void createLinks(List<Link> links) {
		EntityManager m = emf.createManager();
		emf.beginTransaction(m);
		for (Link l : links)
			m.persist(l);
		try {
			emf.closeManager(m);
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		fireLinksCreated(links);
	}

	/**
	 * Returns the argument, not the merged copy that was removed.
	 */
	public Link removeLink(Link link) {
		EntityManager m = emf.createManager();
		emf.beginTransaction(m);
		m.remove(m.merge(link));
		try {
			emf.closeManager(m);
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}

		fireLinksRemoved(Arrays.asList(link));
		return link;

	}

	/**
	 * Opens and closes its own manager. The overload taking a manager leaves closing to the
	 * caller, so it can run inside a larger transaction, as collectLinks does.
	 */
	public List<Link> getOutgoingLinks(BaseEntity source) {
		EntityManager entityManager = emf.createManager();
		List<Link> l = getOutgoingLinks(source, entityManager);
		try {
			emf.closeManager(entityManager);
			return l;
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public List<Link> getOutgoingLinks(BaseEntity source,
			EntityManager entityManager) {
		// Compares the whole source entity, so source must be a stored entity known to this
		// manager.
		Query q = entityManager
				.createQuery("SELECT l FROM Link l WHERE l.source = :ent");
		if (q == null) {
			log.error("Error while creating query outgoing links!");
			entityManager.close();
			throw new RuntimeException("Error while creating query");
		}
		q.setParameter("ent", source);

		List<Link> l = q.getResultList();
		return l;
	}

	/**
	 * Opens and closes its own manager, like getOutgoingLinks.
	 */
	public List<Link> getIncomingLinks(BaseEntity target) {
		EntityManager entityManager = emf.createManager();
		List<Link> l = getIncomingLinks(target, entityManager);
		try {
			emf.closeManager(entityManager);
			return l;
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	public List<Link> getIncomingLinks(BaseEntity target,
			EntityManager entityManager) {
		Query q = entityManager
				.createQuery("SELECT l FROM Link l WHERE l.target = :ent");
		if (q == null) {
			log.error("Error while creating query outgoing links!");
			try {
				emf.closeManager(entityManager);
			} catch (StorageServiceException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
			throw new RuntimeException("Error while creating query");
		}
		q.setParameter("ent", target);

		List<Link> l = q.getResultList();
		return l;
	}

	/**
	 * Fetches all links whose source or target is one of the given entities.
	 */
	private List<Link> getAllLinks(List<BaseEntity> targets,
			EntityManager entityManager) {
		
		
		// Every entity contributes its id, including unstored ones whose id is still 0.
		List<Long> ids = new ArrayList<Long>();
		
		for(BaseEntity target: targets){
			ids.add(target.getId());
		}
		
		

		// An empty batch returns at once rather than building an IN expression over no ids.
		if(ids.size()==0){
			return Collections.emptyList();
		}

		
		// Builds an EclipseLink native expression, target.id IN ids OR source.id IN ids. With ids
		// [3, 5], the links 3→9 and 9→5 both match.
		ExpressionBuilder builder = new ExpressionBuilder();
		Expression target = builder.get("target").get("id").in(ids);
		Expression sources = builder.get("source").get("id").in(ids);
		Expression expression = target.or(sources);
		ReadAllQuery ra = new ReadAllQuery(Link.class);
		ra.setSelectionCriteria(expression);
		// The manager must be EclipseLink's EntityManagerImpl, since the query runs in its active
		// session.
		org.eclipse.persistence.sessions.Session session = ((EntityManagerImpl) entityManager).getActiveSession();
		return (List<Link>) session.executeQuery(ra);
	}

	/* WorkspaceFile API */
	
	public void addFilesystemListener(FileSystemListener l) {
		// Listeners are called synchronously, in the order they were added.
		this.fileSystemListener.add(l);
	}

	public void removeFilesystemListener(FileSystemListener l) {
		this.fileSystemListener.remove(l);
	}

	/**
	 * canSave checks the files and the target. Each file is persisted and attached to the target,
	 * then committed; the persist event and a fileAdded event follow. Any exception, whether a
	 * refusal, a persist error or a commit failure, rolls back and becomes FileSystemException.
	 */
	public <I extends WorkspaceFile> List<I> createFiles(List<I> files, Folder target) throws FileSystemException, VersionException {
		EntityManager m = emf.createManager();
		try {
			canSave(files,StorageServiceEvent.Type.Persist);
			if (target != null) {
				canSave(Arrays.asList(target),StorageServiceEvent.Type.Persist);
				// The target is reloaded by id so its child list is managed by m. A target with no
				// stored row makes find return null, and the files are then created at root.
				target = m.find(Folder.class, target.getId());
			}
			ArrayList<I> ret = new ArrayList<I>();
			emf.beginTransaction(m);
			for (int i = 0; i < files.size(); i++) {
				files.get(i).preStorage(m);
				
				m.persist(files.get(i));
				ret.add(files.get(i));

				if (target != null) {
					// Both sides of the parent relation are set, so the folder's in-memory list
					// matches each child's parent.
					files.get(i).setParent(target);
					target.add(files.get(i));
				}
				files.get(i).postStorage(m);
			}
			emf.closeManager(m);
			firePersistEvent(ret);

			// Indices are taken after the commit. For root files, getIndexInParent queries the
			// root list with its own manager.
			FileSystemEvent event = new FileSystemEvent(this,
					new Folder[] { target }, getIndexInParent(files),
					toArray(files));
			for (FileSystemListener l : fileSystemListener)
				l.fileAdded(event);
			return ret;
		} catch (Exception e) {
			log.error("Error while moving files " + files, e);
			emf.rollbackManager(m);
			throw new FileSystemException("Error while creating File!", e);
		}
	}

	/**
	 * Removes files in one transaction. collectLinks gathers every link around them and their
	 * contents, links are deleted, and the files left after reduceToHighestElements pass through
	 * canRemove and are deleted recursively. Only StorageServiceException is caught, rolled back
	 * and rethrown as FileSystemException.
	 */
	public void removeFiles(List<? extends WorkspaceFile> toDelete) throws FileSystemException, VersionException {
		EntityManager m = emf.createManager();
		emf.beginTransaction(m);
		try {
			List<Link> allLinks = new ArrayList<Link> ();
			ArrayList<BaseEntity> all = new ArrayList<BaseEntity>(toDelete.size());

			for(Iterator<? extends WorkspaceFile> i = toDelete.iterator(); i.hasNext(); ){
				BaseEntity entity = i.next();
				collectLinks(entity, m, all, allLinks);
			}
			
			


			for (Link link : allLinks) {
				m.remove(link);
			}
			 
			List<WorkspaceFile> filesToDelete = new ArrayList<WorkspaceFile> ();
			List<BaseEntity> othersToDelete = new ArrayList<BaseEntity> ();
			for(BaseEntity e:all){
				if(e instanceof WorkspaceFile)
					filesToDelete.add((WorkspaceFile)e);
				else
					othersToDelete.add(e);
			}
			
			filesToDelete = reduceToHighestElements(filesToDelete);
			canRemove(filesToDelete);

			int[] oldIndex = new int[filesToDelete.size()];
			Folder[] parents = new Folder[filesToDelete.size()];

			List<WorkspaceFile> files = new ArrayList<WorkspaceFile>(
					filesToDelete.size());
			// The root list is read before anything is deleted, so recorded indices describe the
			// old positions.
			List<WorkspaceFile> rootElements = getRootElements(m);

			for (int i = 0; i < oldIndex.length; i++) {
				WorkspaceFile file = filesToDelete.get(i);
				// Each file is reloaded in m. A file with no stored row is left out of files and
				// is neither deleted nor reported.
				file = m.find(WorkspaceFile.class, file.getId());
				if (file != null) {
					files.add(file);
					Folder parent = file.getParent();
					if (parent != null) {
						parent = m.merge(parent);
						// The position is taken before recursiveDelete changes the list; a file
						// third in its folder records index 2.
						oldIndex[i] = parent.list().indexOf(file);
						parents[i] = parent;

					} else
						oldIndex[i] = rootElements.indexOf(file);

				}
			}
			for (WorkspaceFile e : files) {
				recursiveDelete(e, m);
			}
			// Commits; the events below fire only if this succeeds.
			emf.closeManager(m);
			
			fireLinksRemoved(allLinks);
			fireRemoveEvent(files);
	
			FileSystemEvent remove = new FileSystemEvent(this, parents,
					oldIndex, toArray(files));

			for (FileSystemListener l : fileSystemListener)
				l.fileRemoved(remove);
		} catch (StorageServiceException e) {
			log.error("Error while removing file " + toDelete, e);
			emf.rollbackManager(m);
			throw new FileSystemException("Error while removing File!", e);
		}
	}
	
	/**
	 * Removes the given files within the manager's transaction and returns the
	 * event describing the removal.
	 */
	protected FileSystemEvent removeFiles(List<WorkspaceFile> filesToDelete, EntityManager m) throws StorageServiceException {
		// Runs inside the caller's transaction and does not commit. Each file must still exist,
		// since a null from find would make getParent throw. The returned event lists old parents
		// and indices, for the caller to send once it has committed.
		int[] oldIndex = new int[filesToDelete.size()];
		Folder[] parents = new Folder[filesToDelete.size()];

		List<WorkspaceFile> files = new ArrayList<WorkspaceFile>(
				filesToDelete.size());
		List<WorkspaceFile> rootElements = getRootElements(m);

		for (int i = 0; i < oldIndex.length; i++) {
			WorkspaceFile file = filesToDelete.get(i);
			file = m.find(WorkspaceFile.class, file.getId());
			files.add(file);
			Folder parent = file.getParent();
			if (parent != null) {
				parent = m.merge(parent);
				oldIndex[i] = parent.list().indexOf(file);
				parents[i] = parent;
				// Unlinking here, before recursiveDelete, lets recursiveDelete find no parent and
				// skip its own unlinking for these top-level files.
				file.setParent(null);
				parent.remove(file);
				m.merge(parent);

			} else
				oldIndex[i] = rootElements.indexOf(file);

		}
		for (WorkspaceFile e : files) {
			recursiveDelete(e, m);
		}
		return new FileSystemEvent(this, parents, oldIndex,
				toArray(files));
		
	}
	

	/**
	 * Deletes depth first: a folder's children are removed before the folder itself, and each
	 * entity gets its preRemove and postRemove hooks around the removal.
	 */
	private void recursiveDelete(WorkspaceFile e, EntityManager m)
			throws StorageServiceException {

		if (e instanceof Folder) {

			List<WorkspaceFile> children = ((Folder) e).list();
			for (WorkspaceFile f : children) {
				recursiveDelete(f, m);
			}
		}
		e.preRemove(m);
		
		// Drops e from its parent's list and merges the parent, so the stored folder no longer
		// lists it.
		if (e.getParent() != null) {
			Folder parent = e.getParent();
			parent.remove(e);
			e.setParent(null);
			m.merge(parent);
		}
		m.remove(e);
		e.postRemove(m);
	}

	/**
	 * A null list returns null. Each file left after reduceToHighestElements is cloned, and the
	 * clones are stored in target through createFiles, or at root when target is null.
	 */
	public <I extends WorkspaceFile> List<I> copyFiles(List<I> allFiles, Folder target) throws FileSystemException, VersionException {
		if (allFiles == null)
			return null;
		/* first reduce files to move to parents */
		allFiles = reduceToHighestElements(allFiles);
		List<I> clones = new ArrayList<I>();
		List<WorkspaceFile> rootElements = getRootElements();

		for (I toCopy : allFiles) {
			I clone = (I) toCopy.clone();
			// Names are compared against the target's children in one pass, in list order. With
			// children "Tree" and then "Tree copy", a clone named "Tree" becomes "Tree copy copy".
			List<WorkspaceFile> children = (target != null) ? target.list()
					: rootElements;
			for (WorkspaceFile file : children) {
				if (file.getName().equals(clone.getName()))
					clone.setName(clone.getName() + " copy");
			}
			clones.add(clone);
		}
		return createFiles(clones, target);
	}


	
	/**
	 * Works in one transaction: merge the target and the files, record old parents and indices,
	 * move each file, commit, then compute new indices. Each listener gets fileTemporaryRemoved
	 * and then fileAdded. Any exception rolls back and becomes FileSystemException.
	 */
	public void moveFiles(List<? extends WorkspaceFile> allFiles, Folder target) throws FileSystemException, VersionException {
		/*
		 * first reduce duplicates in list, smal files in the list will be
		 * relocated automatically when moving the folders themselves
		 */
		List<WorkspaceFile> files = new ArrayList<WorkspaceFile>(allFiles);
		files = reduceToHighestElements(files);
		EntityManager m = emf.createManager();
		emf.beginTransaction(m);
		// A null target means the files move to root.
		if (target != null)
			target = m.merge(target);

		try {
			int[] oldIndex = new int[files.size()];
			Folder[] parents = new Folder[files.size()];

			List<WorkspaceFile> rootElements = getRootElements(m);

			for (int i = 0; i < oldIndex.length; i++) {
				WorkspaceFile file = files.get(i);
				// Each file is replaced by its managed copy, so the changes below are tracked by
				// m.
				file = m.merge(file);
				Folder parent = file.getParent();
				if (parent != null) {
					parent = m.merge(parent);
					oldIndex[i] = parent.list().indexOf(file);
					parents[i] = parent;
				} else
					oldIndex[i] = rootElements.indexOf(file);
				files.set(i, file);
			}
			for (int i = 0; i < files.size(); i++) {
				// The file is taken out of its old folder's list, added to the target's list, and
				// given its new parent, keeping both sides of the relation in step.
				if (parents[i] != null)
					parents[i].remove(files.get(i));
				if (target != null)
					target.add(files.get(i));
				files.get(i).setParent(target);
			}

			emf.closeManager(m);

			/*
			 * prepare events for the listeners
			 */

			int[] newIndex = new int[files.size()];
			// The root list is queried after the commit, with its own manager, so files moved to
			// root appear in it.
			List<WorkspaceFile> elements = getRootElements();
			for (int i = 0; i < files.size(); i++) {
				if (target != null)
					newIndex[i] = target.list().indexOf(files.get(i));
				else
					newIndex[i] = elements.indexOf(files.get(i));

			}

			FileSystemEvent remove = new FileSystemEvent(this, parents,
					oldIndex, toArray(files));
			FileSystemEvent add = new FileSystemEvent(this, new Folder[] { target },
					newIndex, toArray(files));

			for (FileSystemListener l : fileSystemListener) {
				l.fileTemporaryRemoved(remove);
				l.fileAdded(add);
			}
		} catch (Exception e) {
			log.error("Error while moving files " + files, e);
			emf.rollbackManager(m);
			throw new FileSystemException("Error while moving File!", e);
		}

	}

	/**
	 * A failure to store is thrown as FileSystemException.
	 */
	public <I extends WorkspaceFile> List<I> saveFiles(List<I> files) throws FileSystemException, VersionException {
		// Parents and indices in the fileChanged event are read from the merged copies that save
		// returned.
		try {
			List<I> stored = save(files);
			Folder[] parents = new Folder[stored.size()];
			for (int i = 0; i < parents.length; i++)
				parents[i] = stored.get(i).getParent();
			FileSystemEvent event = new FileSystemEvent(this, parents,
					getIndexInParent(stored), toArray(stored));
			for (FileSystemListener l : fileSystemListener)
				l.fileChanged(event);
			return stored;
		} catch (StorageServiceException e) {
			log.error("Error while saving file " + files, e);
			throw new FileSystemException("Error while saving File!", e);
		}
	}

	public <I extends WorkspaceFile> List<I> refreshFiles(List<I> files) throws FileSystemException {
		try {
			// A StorageServiceException is logged, and null is returned instead of a list.
			return refresh(files);
		} catch (StorageServiceException e) {
			log.error("Error while restoring files " + files, e);
		}
		return null;
	}

	/**
	 * Runs the named query "rootelements" with EclipseLink's read-only hint and sorts the result
	 * with the name comparator. Index lookups elsewhere depend on this order.
	 */
	public List<WorkspaceFile> getRootElements() {
		EntityManager em = emf.createManager();

		Query q = em.createNamedQuery("rootelements");
		q.setHint("eclipselink.read-only", "True");
		List results = q.getResultList();
		Collections.sort(results, WorkspaceFile.createNameComparator());
		try {
			emf.closeManager(em);
			return results;
		} catch (StorageServiceException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Same query and order, but in the caller's manager, so it can be used inside an open
	 * transaction.
	 */
	private List<WorkspaceFile> getRootElements(EntityManager em) {
		Query q = em.createNamedQuery("rootelements");
		q.setHint("eclipselink.read-only", "True");
		List results = q.getResultList();
		Collections.sort(results, WorkspaceFile.createNameComparator());
		return results;
	}



	/**
	 * A null folder gives just ROOT. Otherwise the path runs root first: C inside B inside A gives
	 * [ROOT, A, B, C].
	 */
	public Folder[] getPathTo(Folder folder) {
		if (folder == null)
			return new Folder[] { ROOT };
		ArrayList<Folder> fs = new ArrayList<Folder>();
		Folder p = folder;

		while (p != null) {
			fs.add(p);
			p = p.getParent();
		}
		fs.add(ROOT);
		Collections.reverse(fs);
		Folder[] a = new Folder[fs.size()];
		a = fs.toArray(a);
		return a;
	}

	
	/**
	 * Intersects each file's ancestor chain, which ends with ROOT, keeping the order of the first
	 * chain, and stops once one folder is left. Files in A/B and A/C give [B, A, ROOT] and [C, A,
	 * ROOT], leaving [A, ROOT], returned as [ROOT, A]. files must not be empty, or lca stays null.
	 */
	private Folder[] getLCAPath(List<? extends WorkspaceFile> files) {
		ArrayList<Folder> lca = null;
		for (WorkspaceFile f : files) {
			ArrayList<Folder> path = new ArrayList<Folder>();
			Folder p = f.getParent();
			while (p != null) {
				path.add(p);
				p = p.getParent();
			}
			path.add(ROOT);

			if (lca == null)
				lca = path;
			else {

				lca.retainAll(path);
				if (lca.size() == 1)
					break;
			}

		}

		ArrayList<Folder> p = new ArrayList<Folder>(lca);
		Collections.reverse(p);
		Folder[] arr = new Folder[p.size()];
		arr = p.toArray(arr);
		return arr;

	}

	/**
	 * Root elements are fetched at most once, and only if some file has no parent. A file not
	 * found in its list gets -1 from indexOf.
	 */
	private int[] getIndexInParent(List<? extends WorkspaceFile> files) {
		int[] idx = new int[files.size()];
		List<WorkspaceFile> rootElements = null;
		for (int i = 0; i < idx.length; i++) {
			if (files.get(i).getParent() != null)
				idx[i] = files.get(i).getParent().list().indexOf(files.get(i));
			else {
				if (rootElements == null)
					rootElements = getRootElements();
				idx[i] = rootElements.indexOf(files.get(i));
			}
		}
		return idx;
	}

	private WorkspaceFile[] toArray(List<? extends WorkspaceFile> files) {
		WorkspaceFile[] fs = new WorkspaceFile[files.size()];
		for (int i = 0; i < fs.length; i++)
			fs[i] = files.get(i);
		return fs;
	}

	

	

	/**
	 * Builds JPQL from the simple class name, so the entity name must equal it. A null class logs
	 * and returns an empty list. Query errors are logged and rethrown, and the manager is closed
	 * in finally either way.
	 */
	public <T extends BaseEntity> List<T> getAll(Class<T> clazz)
			throws Exception {
		if (clazz == null) {
			log.error("You have to specify a class if you are searching for entities !");
			return Collections.emptyList();
		}

		List<T> all = null;
		EntityManager em = emf.createManager();
		try {
			log.info("Query : [ SELECT e FROM " + clazz.getSimpleName()
					+ " e]");
			Query query = em.createQuery("SELECT e FROM "
					+ clazz.getSimpleName() + " e");
			all = query.getResultList();
		} catch (Exception e) {
			log
					.error(
							"Error while fetching with query [ SELECT e FROM "
									+ clazz.getSimpleName() + " e]", e);
			throw e;
		} finally {
			emf.closeManager(em);
		}
		log.info("Fetched " + all.size() + " results");
		return all;
	}
	
	/**
	 * Returns the caller's list at once while a new thread fills it page by page. With a count of
	 * 12000, the pages read are rows from 0, 5000 and 10000, and the loop stops when from reaches
	 * 15000. An interrupt between pages stops the fetching.
	 */
	public <I extends BaseEntity> List<I> getAll(final Class<I> clazz, final List<I> list) throws Exception {

		  
		new Thread(new Runnable(){


			int to = 5000;
			int from = 0;
			
			public void run() {
                // Looks up MessageService through the plugin InstanceFactory to report progress
                // once per page.
                MessageService messageService = (MessageService) InstanceFactory.getInstance().get(MessageService.class);
				EntityManager em = emf.createManager();
				Long count = (Long) em.createQuery("SELECT COUNT(e) FROM " + clazz.getSimpleName()
                        + " e").getSingleResult();

				/* fetch in pages of 5000 until done or interrupted */
				while (from < count && !Thread.interrupted()) {
                    messageService.info(JPAWorkspace.this,"Fetching \"" + clazz.getSimpleName() + "\" " + from + "/" + count   );
					try {
					
						log.info("Query : [ SELECT e FROM " + clazz.getSimpleName()
								+ " e]");
						Query query = em.createQuery("SELECT e FROM "
								+ clazz.getSimpleName() + " e").setMaxResults(to - from).setFirstResult(
								from);
						// from moves forward before the query runs, so a page that fails is logged
						// and skipped rather than retried forever.
						from = to;
						to += 5000;
						List resultList = query.getResultList();
						list.addAll(resultList);

					} catch (Exception e) {
						log.error("Error while fetching with query [ SELECT e FROM " + clazz.getSimpleName() + " e]", e);
					}

				}
				try {
					emf.closeManager(em);
				} catch (StorageServiceException e) {
					throw new RuntimeException(e.getMessage(),e);
				}
			}

		}).start();
		
		return list;
		
		
		

		
	}

	
	/**
	 * Opens the global manager, after which every createManager call returns it and per-call begin
	 * and commit are skipped until endTransaction. Listeners are told at both begin and end, and
	 * the return value is always true.
	 */
	public boolean beginTransaction() {
		emf.beginGlobaltransaction();
		fireGlobalTransaction();
		return true;
		
	}

	
	public boolean endTransaction() {
		emf.endGlobaltransaction();
		fireGlobalTransaction();
		return true;
	}

	
	public boolean isTransactionActive() {
		// A global transaction counts as active exactly while globalManager is set.
		return emf.globalManager != null;
	}


	/**
	 * Hands out entity managers in one of three modes, checked in this order: the global manager
	 * while one is open, one shared manager when useSingleManager is set, or a new manager per
	 * call.
	 */
	public static class DBFactory {
		
		Logger log = Logger.getLogger(getClass());

		private EntityManagerFactory emf;
		/**
		 * Set between beginGlobaltransaction and endGlobaltransaction, and returned by
		 * createManager to every caller in that span.
		 */
		private EntityManager globalManager;
		/**
		 * Created lazily on first use in single mode and never closed by this class.
		 */
		private EntityManager singleManager;
		private boolean useSingleManager = false;

		DBFactory(EntityManagerFactory emf,boolean useSingleManager) {
			this.emf = emf;
			this.useSingleManager = useSingleManager;
		}

		public EntityManager createManager() {
			if (globalManager != null) {
				log.debug("Providing global entity manager");
				return globalManager;
			}
			if (useSingleManager) {
				if (singleManager == null) {
					log.debug("Creating single Entitymanager");
					singleManager = emf.createEntityManager();
				}
				return singleManager;
			}

			log.debug("Creating new EntityManager");

			return emf.createEntityManager();

		}

		/**
		 * The global manager is neither committed nor closed here. In single mode, singleManager's
		 * transaction is committed, not the argument's, and it stays open. Otherwise the manager
		 * is committed and then closed in finally, even when the commit fails.
		 */
		public void closeManager(EntityManager manager) throws StorageServiceException {
			if (globalManager != null && manager == globalManager) {
				log.debug("Skip closing global manager");
				return;
			}
			if (useSingleManager) {
				endTransaction(singleManager);
				return;
			}
			log.debug("Closing EntityManager " + manager);
			try {
				endTransaction(manager);
			} finally {
				manager.close();
			}
		}

		/**
		 * Rolls back the manager's active transaction and closes the manager unless it is shared,
		 * so that a failed operation stores none of its changes.
		 */
		public void rollbackManager(EntityManager manager) {
			if (manager.isOpen() && manager.getTransaction().isActive())
				manager.getTransaction().rollback();
			// Shared managers, global or single, stay open after a rollback so that later calls
			// can still use them.
			if (manager.isOpen() && manager != globalManager && !useSingleManager)
				manager.close();
		}

		/**
		 * Returns true without starting anything for the global manager, whose transaction was
		 * begun in beginGlobaltransaction.
		 */
		public boolean beginTransaction(EntityManager manager) {
			if (globalManager != null && manager == globalManager) {
				log
						.debug("skiping transaction activation for global manager");
				return true;
			}

			EntityTransaction transaction = manager.getTransaction();
			transaction.begin();

			log.debug("Beginning transaction. Active ? "
					+ transaction.isActive());
			return transaction.isActive();
		}
		
		public boolean endTransaction(EntityManager manager) throws StorageServiceException {
			if (globalManager != null && manager == globalManager) {
				log
						.debug("skiping ending transaction activation for global manager");
				return true;
			}
			// With no active transaction there is nothing to commit, which lets calls that never
			// began one go through closeManager.
			if(!manager.getTransaction().isActive())
				return true;

			log.debug("Committing transaction for manager : " + manager);

			EntityTransaction transaction = manager.getTransaction();
			try {
				transaction.commit();
				
			} catch (Exception e) {
				log
						.error("Error while commiting transaction, starting rollback: "
								+ e.getMessage(), e);
				e.printStackTrace();
				// Any commit failure is rethrown as StorageServiceException after logging.
				throw new StorageServiceException("Error while commiting changes! Undo last operation.", e);
				
			}
			log.debug("Transaction commited");
			return true;
		}

		/**
		 * Calling this while a global transaction is open does nothing, so calls do not nest and
		 * one endGlobaltransaction ends it. In single mode the global manager is the shared single
		 * manager.
		 */
		public void beginGlobaltransaction() {
			if (useSingleManager) {
				if (globalManager != null) {
					return;
				}
				log.debug("Beginning global transaction");
				globalManager = createManager();

				globalManager.getTransaction().begin();
				return;
			}

			if (globalManager != null) {
				return;
			}
			log.debug("Beginning global transaction");
			globalManager = emf.createEntityManager();

			globalManager.getTransaction().begin();
			return;
		}

		public void endGlobaltransaction() {
			if (globalManager == null)
				return;
			log.debug("Ending global transaction and commiting");
			// A commit failure is logged and rolled back but not rethrown, so endTransaction's
			// caller still gets true.
			try {
				globalManager.getTransaction().commit();
			} catch (Exception e) {
				log
						.error("Error while commiting global transaction ! "
								+ e.getMessage(), e);
				if (globalManager.getTransaction().isActive())
					globalManager.getTransaction().rollback();
			}
			// The single manager stays open for later calls, and globalManager is cleared in every
			// case, ending global mode.
			if (!useSingleManager)
				globalManager.close();
			globalManager = null;
		}
	}

}
