package epos.workspace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Embedded workspace is an implementation of Workspace that can be used in an embedded scenario
 * Note that it does not have versioning and search capabilities
 * 
 *
 */
public class EmbeddedWorkspace extends AbstractWorkspace implements FileSystem, Serializable {

	/**
	 * Filesystem listeners
	 */
	protected transient List<FileSystemListener> fileSystemListener;
	/**
	 * all entities
	 */
	private List<BaseEntity> entities;
	
	/**
	 * all links
	 */
	private List<Link> links;
	
	/**
	 * next id to assign
	 */
	private long ids = 1;
	
	/**
	 * all folders and files
	 */
	private List<WorkspaceFile> files;
	
	private static final long serialVersionUID = -2029677969415497225L;


	/**
	 * Listener and storage lists start as Vectors here, while readResolve fills missing ones with
	 * ArrayLists, so the list type differs between new and deserialized instances.
	 */
	public EmbeddedWorkspace() {
		super();
		fileSystemListener = new Vector<FileSystemListener>();
		entities = new Vector<BaseEntity>();
		links = new Vector<Link>();
		files = new Vector<WorkspaceFile>();
	}
	
	/**
	 * for serialization purpose
	 * @return
	 */
	protected Object readResolve() {
		// fileSystemListener is transient, so it is always null after deserialization and any
		// listeners registered before serializing are lost.
		if (fileSystemListener ==  null) {
			fileSystemListener = new ArrayList<FileSystemListener>();
		}
		if (entities ==  null) {
			entities = new ArrayList<BaseEntity>();
		}
		if (links == null) {
			links = new ArrayList<Link>();
		}
		if (files == null) {
			files = new ArrayList<WorkspaceFile>();
		}
		// Inherited listener lists are recreated only when null; existing ones are kept as they
		// are.
		if (listeners ==  null) {
			listeners = new Vector<>();
		}
		if (linkListeners ==  null) {
			linkListeners = new Vector<>();
		}
		
		return this;
	}

	/**
	 * Finds an entity by its id
	 * @return
	 */
	public BaseEntity find(Object key) throws StorageServiceException {		
		// The key must be a Long: any other type throws ClassCastException and null throws
		// NullPointerException on unboxing. Entities are scanned before files, so the first id
		// match wins.
		long k = (Long) key;
		for (BaseEntity entity : entities) {
			if (entity.getId() == k) {
				return entity;
			}
		}	
		
		for (WorkspaceFile file : files) {
			if (file.getId() == k) {
				return file;
			}
		}
		
		return null;
	}

	/**
	 * Persists an entity into the database. This will assign an id to the entity and perform the prePersist() callback of the entity.
	 * @param <I> parameter
	 * @param entities entities to persist
	 * 
	 * @return persisted entities
	 */
	public <I extends BaseEntity> List<I> persist(Collection<I> entities) throws StorageServiceException {
		// Permission is checked for the whole batch before any entity is changed or stored.
		canSave(entities, StorageServiceEvent.Type.Persist);
		for (I e : entities) {
			// Only ids of zero or below draw from the shared counter, which also numbers links and
			// files. A positive id is kept and does not advance the counter.
			if (e.getId() <= 0) {
				e.setId(ids++);		
			}
			e.prePersist();
			e.preStorage(null);
			// There is no duplicate check, so persisting the same entity twice stores it twice.
			this.entities.add(e);
			e.postStorage(null);
		}
		firePersistEvent(entities);
		// Returns a copy of the given collection, so later changes to the result do not touch the
		// caller's collection.
		return new ArrayList<I>(entities);
	}

	/**
	 * Refreshes the entities data from the workspace backend.
	 * @param <I> parameter
	 * @param entities to refresh
	 * 
	 * @return refreshed entities
	 */
	public <I extends BaseEntity> List<I> refresh(Collection<I> entities) throws StorageServiceException {
		return new ArrayList<I>(entities);
	}

	/**
	 * Returns the given entity unchanged, no merging is done in the embedded workspace
	 * @param entity the entity
	 * @return the given entity
	 * @throws StorageServiceException on errors
	 */
	public BaseEntity merge(BaseEntity entity) throws StorageServiceException {
		return entity;
	}

	/**
	 * Collects links from the given entitiy and all child elements
	 * @param entity parent element 
	 * @param entities collected entities
	 * @param links collected links
	 */
	protected void collectLinks(BaseEntity entity, List<? super BaseEntity> entities, List<? super Link> links) throws StorageServiceException {
		// Incoming links are gathered but not followed. Only hard-link targets and folder children
		// are visited recursively.
		for (Link link : getIncomingLinks(entity)) {
			if (!links.contains(link)) {
				links.add(link);
			}
		}
		for (Link link : getOutgoingLinks(entity)) {
			if (!links.contains(link)) {
				links.add(link);
				// A link already collected has had its target visited, so a cycle of hard links ends.
				if (link.isHardLink()) {
					collectLinks(link.getTarget(), entities, links);
				}
			}
		}
		// The entity is appended after its hard-link targets, so in the result targets come before
		// their source. Folder children come after their folder.
		if (!entities.contains(entity)) {
			entities.add(entity);
		}
		
		if (entity instanceof Folder) {
			for(WorkspaceFile child : ((Folder) entity).list()) {
				collectLinks(child, entities, links);
			}
		}
		
	}
	
	/**
	 * Removes the given entities from the workspace, including even child entities. This is done recursively, to avoid references to non existing objects.
	 * 
	 * @param toRemove collection of elements
	 * 
	 */
	public void remove(Collection<? extends BaseEntity> toRemove) throws StorageServiceException {
		// The full closure of hard-link targets and folder children is gathered first, so
		// canRemove sees everything that will go.
		List<Link> allLinks = new ArrayList<Link>();
		ArrayList<BaseEntity> entities = new ArrayList<BaseEntity>(toRemove.size());
		for (BaseEntity entity : toRemove) {
			collectLinks(entity, entities, allLinks);
		}

		canRemove(entities);
		
		// Links are dropped before any entity so no stored link points to a removed object.
		for (Link link : allLinks) {
			links.remove(link);
		}
		
		List<WorkspaceFile> files = new ArrayList<WorkspaceFile>();
		for (BaseEntity e : entities) {
			if (e instanceof WorkspaceFile) {
				files.add((WorkspaceFile) e);
			} else {
				try {
					e.preRemove(null);
					// If a callback fails, entities removed earlier in this loop stay removed.
					this.entities.remove(e);
					e.postRemove(null);
				} catch(Exception ex) {
					throw new StorageServiceException("Error while removing " + e, ex);
				}
			}
		}
		
		// Files go through removeFiles so their parents and children are unlinked. A failure there
		// is thrown on, and the events below do not fire.
		if (files.size() > 0) {
			try {
				removeFiles(files);
			} catch (FileSystemException e) {
				throw new StorageServiceException("Error while removing " + files, e);
			} catch (VersionException e) {
				throw new StorageServiceException("Error while removing " + files, e);
			}
		}
		
		fireRemoveEvent(entities);
		fireLinksRemoved(allLinks);
		
	}

	/**
	 * saves a set of elements. The difference to persist is that this function assumes that the elements already exists in the workspace.
	 * If not, the behaviour is undefined.
	 * @param entities 
	 * 
	 * @return saved entities
	 */
	public <I extends BaseEntity> List<I> save(Collection<I> entities) throws StorageServiceException, VersionException {
		// Nothing is added to storage. Only the callbacks run and the event fires, so the entities
		// must already be stored.
		canSave(entities , StorageServiceEvent.Type.Update);
		List<I> returns = new ArrayList<I>();
		for (I e : entities) {
			e.preStorage(null);
			returns.add(e);
			e.postStorage(null);
		}
		fireSaveEvent(returns);
		return returns;
	}
	
	/**
	 * JPL queries are not supported by the embedded workspace
	 * @param query 
	 * 
	 * @throws UnsupportedOperationException always
	 */
	public List<BaseEntity> query(String query) throws StorageServiceException {
		throw new UnsupportedOperationException("The embedded workspace does not support JPL query searching");
	}

	/**
	 * Saves the given links. 
	 * @param links to save
	 * 
	 */
	public void saveLinks(List<Link> links) {
		for (Link link : links) {
			// Only an id of exactly 0 gets a new one, unlike persist, which also renumbers
			// negative ids. The contains check relies on Link equality to skip links already
			// stored.
			if (link.getId() == 0) {
				link.setId(ids++);
			}
			if (!this.links.contains(link)) {
				this.links.add(link);
			}
		}
		// The event lists every given link, including ones that were already stored.
		fireLinksCreated(links);
	}

	/**
	 * Removes the given links. 
	 * @param links to remove
	 * 
	 */
	public void removeLinks(List<Link> links) {
		for (Link link : links) {
			this.links.remove(link);
		}
		fireLinksRemoved(links);
	}

	/**
	 * Creates a link instance with a new id, the link is not stored
	 * @param source source element
	 * @param target target of the link
	 * @param hard defines if this link should be a hard link i.e. the target cannot survive without the source.
	 * 
	 * @return returns the created link
	 */
	public Link createLink(BaseEntity source, BaseEntity target, boolean hard) {
		return createLink(source, target, null, hard);
	}
	
	/**
	 * Creates a link instance with a new id, the link is not stored
	 * @param source source element
	 * @param target target of the link
	 * @param name name of the link
	 * @param hard defines if this link should be a hard link i.e. the target cannot survive without the source.
	 * 
	 * @return returns the created link
	 */
	public Link createLink(BaseEntity source, BaseEntity target, String name, boolean hard) {
		Link link = new Link(source, target, name, hard);
		// Each call consumes an id even if the link is never stored. Since the id is nonzero,
		// createLinks and saveLinks keep it.
		link.setId(ids++);
		return link;
	}

	/**
	 * Persists the given links in the database. On existing links, the behaviour is undefined.
	 * @param toCreate links to create.
	 * 
	 */
	public void createLinks(List<Link> toCreate) {
		for (Link link : toCreate) {
			if (link.getId() == 0) {
				link.setId(ids++);
			}
			
			if (!this.links.contains(link)) {
				links.add(link);
			}
		}
		fireLinksCreated(toCreate);
	}

	/**
	 * Removes the given link from the database.
	 * @param link link to be removed
	 * 
	 * @return returns the removed link
	 */
	public Link removeLink(Link link) {
		links.remove(link);
		fireLinksRemoved(Arrays.asList(link));
		return link;
	}

	/**
	 * Retrieves all outgoing links for that element.
	 * @param source
	 * 
	 * @return outgoing links
	 */
	public List<Link> getOutgoingLinks(BaseEntity source) {
		ArrayList<Link> links = new ArrayList<Link>();
		
		for (Link link : this.links) {
			if (link.getSource().equals(source)) {
				links.add(link);
			}
		}
		
		return links;
	}

	/**
	 * Retrieves all incoming links for that element.
	 * @param target target entity
	 * 
	 * @return links pointing to link
	 */
	public List<Link> getIncomingLinks(BaseEntity target) {
		
		ArrayList<Link> links = new ArrayList<Link>();
		
		for (Link link : this.links) {
			if (link.getTarget().equals(target)) {
				links.add(link);
			}
		}
		
		return links;
	}

	/**
	 * Adds an file system listener
	 * @param l new listener
	 */
	public void addFilesystemListener(FileSystemListener l) {
		fileSystemListener.add(l);
	}

	/**
	 * Removes a filesystem listener
	 * @param l listener
	 */
	public void removeFilesystemListener(FileSystemListener l) {
		fileSystemListener.remove(l);
	}
	
	/**
	 * Creates a file
	 * @param files files to create
	 * @param target target folder
	 * @throws FileSystemException 
	 */
	public <I extends WorkspaceFile> List<I> createFiles(List<I> files, Folder target) throws FileSystemException, VersionException {
		try {
			// Both the files and the target folder are checked before any change is made.
			canSave(files, StorageServiceEvent.Type.Persist);
			
			if (target != null) {
				canSave(Arrays.asList(target), StorageServiceEvent.Type.Persist);
			}
			
			ArrayList<I> ret = new ArrayList<I>();
			for (int i = 0; i < files.size(); i++) {
				I file = files.get(i);
				if (file.getId() == 0) {
					file.setId(ids++);
				}
				
				file.preStorage(null);
				// The file joins the workspace list before it gets a parent, so getRootElements
				// would briefly report it as a root.
				this.files.add(file);
				ret.add(file);
				if (target != null) {
					file.setParent(target);
					target.add(file);
				}
				file.postStorage(null);
			}
			
			firePersistEvent(ret);
			
			// The parents array holds the single target, which is null for root, while the index
			// and file arrays hold one entry per file. Indices are taken after insertion, so they
			// give the new positions.
			FileSystemEvent event = 
					new FileSystemEvent(this, new Folder[] {target}, getIndexInParent(files), toArray(files));

			for (FileSystemListener l : fileSystemListener) {
				l.fileAdded(event);
			}
			return ret;
			
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Error while moving files " + files,e);
			throw new FileSystemException("Error while creating File!", e);
		}
	}

	/**
	 * Removes the given set of files. Only the most parent objects must be given, as the recursive deletion is executed automatically
	 * @param files to remove
	 * @throws FileSystemException 
	 */
	public void removeFiles(List<? extends WorkspaceFile> files) throws FileSystemException, VersionException {
		try {
			List<Link> allLinks = new ArrayList<Link>();
			ArrayList<BaseEntity> all = new ArrayList<BaseEntity>(files.size());
			for (WorkspaceFile entity : files) {
				// The closure is gathered again here, so hard-link targets and folder contents are
				// included even when removeFiles is called directly.
				collectLinks(entity, all, allLinks);
			}

			for (Link link : allLinks) {
				this.links.remove(link);
			}
			
			List<WorkspaceFile> filesToDelete = new ArrayList<WorkspaceFile>();
			List<BaseEntity> othersToDelete = new ArrayList<BaseEntity>();
			
			for (BaseEntity e : all) {
				if (e instanceof WorkspaceFile) {
					filesToDelete.add((WorkspaceFile)e);
				} else {
					othersToDelete.add(e);
				}
			}
			
			// Only topmost files are kept because recursiveDelete already removes the contents of
			// a folder.
			filesToDelete = reduceToHighestElements(filesToDelete);

			canRemove(filesToDelete);
			
			// Old positions and parents are captured before deletion so the event reports where
			// each file was.
			int[] oldIndex = new int[filesToDelete.size()];
			Folder[] parents = new Folder[filesToDelete.size()];
			
			List<WorkspaceFile> removed = new ArrayList<WorkspaceFile>(filesToDelete.size());
			
			// The root list is snapshotted before any file is deleted below, so removed root files do
			// not shift later root indices.
			List<WorkspaceFile> rootElements = getRootElements();
			
			for (int i = 0; i < oldIndex.length; i++) {				
				WorkspaceFile file = filesToDelete.get(i);
				if (file != null) {
					removed.add(file);
					Folder parent = file.getParent();
					if (parent != null) {
						oldIndex[i] = parent.list().indexOf(file);
						parents[i] = parent;
					} else {
						oldIndex[i] = rootElements.indexOf(file);
					}
									
				}
			}
			
			for (WorkspaceFile e : removed) {
				recursiveDelete(e);
			}
			
			fireLinksRemoved(allLinks);
			fireRemoveEvent(removed);
			
			FileSystemEvent remove = 
					new FileSystemEvent(this, parents, oldIndex , 
							toArray(removed));
			
			for (FileSystemListener l : fileSystemListener) {
				l.fileRemoved(remove);
			}
			
		} catch (StorageServiceException e) {
			Logger.getLogger(getClass()).error("Error while removing file " + files,e);
			throw new FileSystemException("Error while removing File!", e);
		}
		
	}
	
	/**
	 * Deletion is depth-first: children go before their folder, and preRemove runs while the file
	 * is still linked.
	 */
	private void recursiveDelete(WorkspaceFile e) throws StorageServiceException {
		if (e instanceof Folder) {
			List<WorkspaceFile> children  = ((Folder)e).list();
			for  (WorkspaceFile f : children) {
				recursiveDelete(f);
			}
		} 
		
		e.preRemove(null);
		if (e.getParent() != null) {				
			e.getParent().remove(e);
			e.setParent(null);
		}
		
		files.remove(e);
		e.postRemove(null);
	}
	

	/**
	 * Copies a set of files to a new folder
	 * @param files schema or folder
	 * @param target target to copy to
	 * @throws FileSystemException 
	 */
	public <I extends WorkspaceFile> List<I> copyFiles(List<I> files, Folder target) throws FileSystemException, VersionException {
	
		// A null list returns null rather than an empty list.
		if (files == null) {
			return null;
		}
		
		// Reducing to topmost files keeps a folder and its child from both being copied; the child
		// is copied only with its folder.
		files = reduceToHighestElements(files);
		
		List<I> clones = new ArrayList<I>();
		for (I toCopy : files) {
			I clone = (I) toCopy.clone();

			List<WorkspaceFile> children = (target != null) ? target.list() : getRootElements();

			// Names are compared against existing siblings only, not against other clones. A
			// single pass can append more than once: with siblings "A" then "A copy", a clone of
			// "A" ends up as "A copy copy".
			for (WorkspaceFile file : children) {
				if (file.getName().equals(clone.getName())) {
					clone.setName(clone.getName() + " copy");
				}
			}

			clones.add(clone);
		}
		
		return createFiles(clones, target);
	}
	
	/**
	 * Moves the given elements into a new Folder
	 * @param files diagrams og folders
	 * @param target target folder (null for root)
	 * @throws FileSystemException 
	 */
	public void moveFiles(List<? extends WorkspaceFile> files, Folder target) throws FileSystemException, VersionException {
		// Works on a copy so the caller's list is not reordered or shortened.
		List<WorkspaceFile> moved = new ArrayList<WorkspaceFile>(files);
		moved = reduceToHighestElements(moved);
		try {

			int[] oldIndex = new int[moved.size()];
			Folder[] parents = new Folder[moved.size()];
			
			// Old indices are read before anything moves, so each one refers to the original
			// layout.
			for (int i = 0; i < oldIndex.length; i++) {				
				WorkspaceFile file = moved.get(i);
				Folder parent = file.getParent();
				if (parent != null) {
					oldIndex[i] = parent.list().indexOf(file);
					parents[i] = parent;
				} else {
					oldIndex[i] = getRootElements().indexOf(file);
				}
				
				moved.set(i, file);
			}
			
			// canMoveFile is not consulted here, so callers check it beforehand.
			for (int i = 0; i < moved.size(); i++) {
				if (parents[i] != null) {
					parents[i].remove(moved.get(i));
				}
				if (target != null) {
					target.add(moved.get(i));
				}
				moved.get(i).setParent(target);

			}
			
			// New indices are computed only after all files have moved, so they give final
			// positions. For root moves they index into the name-sorted root list.
			int[] newIndex = new int[moved.size()];
			for (int i = 0; i < moved.size(); i++) {
				if (target != null) {
					newIndex[i] = target.list().indexOf(moved.get(i));
				} else {
					newIndex[i] = getRootElements().indexOf(moved.get(i));
				}
			}
			
			
			FileSystemEvent remove = 
					new FileSystemEvent(this, parents, oldIndex , 
							toArray(moved));
			
			FileSystemEvent add = new FileSystemEvent(this,
					new Folder[] {target}, newIndex , 
					toArray(moved));
			
			// Each listener receives the temporary removal before the addition.
			for (FileSystemListener l : fileSystemListener) {
				l.fileTemporaryRemoved(remove);
				l.fileAdded(add);
			}
			
			
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Error while moving files " + moved,e);
			throw new FileSystemException("Error while moving File!", e);
		}
		
	}
	
	/**
	 * Saves a set of files
	 * @param files to save
	 * @throws FileSystemException
	 */
	public <I extends WorkspaceFile> List<I> saveFiles(List<I> files) throws FileSystemException, VersionException {
		try {
			// Only entities reach save here, so its event fires before the filesystem fileChanged
			// event.
			List<I> stored  = save(files);
			Folder[] parents = new Folder[stored.size()];
			for (int i = 0; i < parents.length; i++) {
				parents[i] = stored.get(i).getParent();
			}
			FileSystemEvent event = new FileSystemEvent(this, 
					parents, getIndexInParent(stored) , toArray(stored));
			for (FileSystemListener l : fileSystemListener) {
				l.fileChanged(event);
			}
			return stored;
		} catch (StorageServiceException e) {
			Logger.getLogger(getClass()).error("Error while saving file " + files,e);
			throw new FileSystemException("Error while saving File!", e);
		}
	}
	
	/**
	 * Refreshes the given set of files
	 * @param files
	 * @throws FileSystemException
	 */
	public <I extends WorkspaceFile> List<I> refreshFiles(List<I> files) throws FileSystemException {
		try {
			return refresh(files);
		} catch (StorageServiceException e) {
			Logger.getLogger(getClass()).error("Error while restoring files " + files,e);
			return null;
		}
	}

	/**
	 * Collects all root elements
	 * @return list of root elements
	 */
	public List<WorkspaceFile> getRootElements() {
		// A new list is built on every call. Root indices used in events refer to this name-sorted
		// order.
		List<WorkspaceFile> results = new ArrayList<WorkspaceFile>();
		for (WorkspaceFile file : files) {
			if (file.getParent() == null) {
				results.add(file);
			}
		}
		
		Collections.sort(results, WorkspaceFile.createNameComparator());
	
		return results;
	}
	
	/**
	 * Builds a path from the root folder to the destination folder.
	 * That path is used to store all information on the path to a file
	 * that is needed to perform the operation on the file system
	 * 
	 * @param folder destination folder
	 * @return path to the destination folder
	 */
	public Folder[] getPathTo(Folder folder) {
		// The result always starts with ROOT and ends with the folder itself: C in B in A gives
		// [ROOT, A, B, C], and null gives [ROOT].
		if (folder == null) {
			return new Folder[] {ROOT};
		}
		
		ArrayList<Folder> fs = new ArrayList<Folder>();
		
		Folder p = folder;
		while (p!= null) {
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
	 * Returns the path from a least common ancestor
	 * @param files
	 * @return
	 */
	private Folder[] getLCAPath(List<? extends WorkspaceFile> files) {
		ArrayList<Folder> lca = null;
		for (WorkspaceFile f : files) {
			
			ArrayList<Folder> path = new ArrayList<Folder>();
			
			// The walk starts at the parent, so the file itself is never part of the path.
			Folder p = f.getParent();
			while (p!= null) {
				path.add(p);
				p = p.getParent();
			}
			path.add(ROOT);
			
			if (lca == null) {
				lca = path;
				continue;
			}
			// retainAll keeps the order of the first path, nearest ancestor first. A/B/C and A/B/D
			// give [B, A, ROOT], which is reversed to [ROOT, A, B].
			lca.retainAll(path);
			// ROOT is in every path, so once it is the only entry left no further file can change
			// the result.
			if (lca.size() == 1) { // only root left -> stop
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
	 * Collects all indices of component inside their parents
	 * @param files list of components
	 * @return list of its indices
	 */
	private int[] getIndexInParent(List<? extends WorkspaceFile> files) {
		int[] idx = new int[files.size()];
		List<WorkspaceFile> rootElements = null;
		for (int i = 0; i < idx.length; i++) {
			if (files.get(i).getParent() != null) {
				idx[i] = files.get(i).getParent().list().indexOf(files.get(i));
			} else {
				// The sorted root list is built at most once per call, and only when a file
				// without a parent appears.
				if (rootElements == null) {
					rootElements = getRootElements();
				}
				idx[i] = rootElements.indexOf(files.get(i));
			}
		}
		
		return idx;
	}
	
	/**
	 * Converts a list into an array that can be used for the events
	 * @param files diagrams and folders
	 * @return array that represents the given list
	 */
	private WorkspaceFile[] toArray(List<? extends WorkspaceFile> files) {
		WorkspaceFile[] fs = new WorkspaceFile[files.size()];
		for (int i = 0; i < fs.length; i++) {
			fs[i] = files.get(i);
		}
		
		return fs;
	}

	/**
	 * Filters a list of elements into a list of folders and files.
	 * For this, the highest element (according to the hierarchy) is put
	 * into the resultset
	 * @param allFiles elements to ne reduced
	 * @return elements with highest levels
	 */
	public static <I extends WorkspaceFile> List<I> reduceToHighestElements(List<I> allFiles) {
		// Works on a copy, so the input is unchanged and order is kept.
		List<I> files = new ArrayList<I>(allFiles);
		for (WorkspaceFile file : allFiles) {
			Folder parent = file.getParent();
			// Every ancestor is checked, not just the direct parent. With A, B and C nested and
			// all listed, C is still dropped via A after B has been removed.
			while (parent != null) {
				if (files.contains(parent)) {
					files.remove(file);
					break;
				}
				
				parent = parent.getParent();
			}
		}
		
		return files;
	}
	
	/**
	 * Returns true if the file can be moved into the target
	 * @param file elements to be moved
	 * @param target target destination
	 * @return false, if not allowed, otherwise true
	 */
	public static boolean canMoveFile(WorkspaceFile file, Folder target) {
		// moving to the root is always allowed
		if (target == null) {
			return true;
		}
		
		// the target must not be the parent folder
		if (target.contains(file)) {
			return false;
		}
		
		// the target may not be a child of the file
		List<Folder> path = new ArrayList<Folder>();
		Folder p = target;
		while (p!= null) {
			path.add(p);
			p = p.getParent();
		}
		// The path includes the target itself, so moving a folder into itself also returns false.
		if (path.contains(file)) {
			return false;
		}
		
		return true;
	}
	
	public static <I extends BaseEntity> List<I> filter(List<?> elements, Class<? extends I> ... classes) {
		return filter(elements, Arrays.asList(classes));
	}
	
	public static <I extends BaseEntity> List<I> filter(List<?> elements, List<Class<? extends I>> classes) {
		List<I> returns = new ArrayList<I>();
		
		for (Object o : elements) {
			
			if (o instanceof BaseEntity) {
				boolean added = false;
				
				// The reference is unwrapped, so class matching and the result use the referenced
				// object.
				if (o instanceof EntityReference) {
					o = ((EntityReference) o).getReference();
				}
				
				// A null or empty class list accepts every entity without removing duplicates.
				if (classes != null && classes.size() != 0) {
					for (Class<? extends I> c : classes) {
						if (c.isAssignableFrom(o.getClass())) {
							if (!returns.contains(o)) { 
								returns.add((I)o);
								added = true;
							}

							// Matching stops at the first assignable class.
							break;
						}
					}
				} else {
					added = true;
					returns.add((I)o);
				}
				
				// folders that did not match themselves are searched recursively
				if (!added) {
					if (o instanceof Folder) {
						Folder f = (Folder) o;
						List<I> fromFolder = filter(f.list(), classes);
						returns.addAll(fromFolder);
					}
				}
			}

			
		}
		
		return returns;
	}
	
	/**
	 * Returns all entities of the given class
	 */
	@Override
	public <I extends BaseEntity> List<I> getAll(Class<I> clazz) throws Exception {
		// Only the entity list is scanned, so files stored through createFiles are not returned.
		ArrayList<I> all = new ArrayList<I>();
		for (BaseEntity entity : entities) {
			if (clazz.isAssignableFrom(entity.getClass())) {
				all.add((I) entity);
			}
		}
		
		return all;
	}
	
	/**
	 * Adds all entities of the given class to the given list
	 */
	@Override
	public <I extends BaseEntity> List<I> getAll(Class<I> clazz, List<I> list) throws Exception {
		// Results are appended to the given list, which is also the return value.
		list.addAll(getAll(clazz));
		return list;
	}

	private boolean globaltransaction = false;
	
	public boolean beginTransaction() {
		// Begin and end only toggle a flag and notify listeners. Calls are not counted, so a
		// single end closes any number of begins.
		globaltransaction = true;
		fireGlobalTransaction();
		return true;
	}

	public boolean endTransaction() {
		globaltransaction = false;
		fireGlobalTransaction();
		return true;
	}
	
	public boolean isTransactionActive() {
		return globaltransaction;
	}
}
