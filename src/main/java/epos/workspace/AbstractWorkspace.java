package epos.workspace;

import java.awt.GraphicsEnvironment;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Base for workspaces that keeps the storage and link listeners and dispatches events to them.
 * Both listener vectors are transient, so they are not serialized with the workspace and are null
 * after deserialization.
 */
public abstract class AbstractWorkspace implements Workspace, Serializable {
	/** Listener for add, remove, etc events */
	protected transient Vector<StorageServiceListener> listeners = new Vector<StorageServiceListener>();

	/** Listener for link events */
	protected transient Vector<LinkListener> linkListeners = new Vector<LinkListener>();
	
	/** Root folder */
	public static final Folder ROOT = new Folder("Root");
	
	/**
	 * Registers a storage listener. 
	 * This listener receives all kind of events relating to entities,
	 * e.g. persisting them, removing them, etc
	 */
	public void addStorageServiceListener(StorageServiceListener listener) {
		// The vector is null after deserialization, so it is recreated here before the first add.
		if (listeners == null) listeners = new Vector<StorageServiceListener>();
		listeners.add(listener);
	}
	
	/**
	 * Removes storage listener.
	 * No events will be received no longer.
	 */
	public void removeStorageServiceListener(StorageServiceListener listener) {
		// A null vector means nothing has been registered since deserialization, so there is
		// nothing to remove.
		if (listeners == null) return;
		listeners.remove(listener);
	}

	
	/**
	 * Polls the listeners whether entities may be saved or persisted.
	 */
	protected void canSave(Collection<? extends BaseEntity> entities, StorageServiceEvent.Type eventType) throws StorageServiceException {
		// With no listeners, every save is allowed.
		if (listeners == null) return;
		StorageServiceEvent event = createWorkspaceEvent(entities, eventType);
		// The first listener that returns a non-null message vetoes the save with that message,
		// and the listeners after it are not asked.
		for (StorageServiceListener listener : listeners) {
			String msg = listener.canSave(event);
			if (msg != null) 
				throw new StorageServiceException(msg);
		}
	}

	/**
	 * Polls the listeners whether entities may be removed.
	 */
	protected void canRemove(Collection<? extends BaseEntity> entities) throws StorageServiceException {
		if (listeners == null) return;
		StorageServiceEvent event = createWorkspaceEvent(entities, StorageServiceEvent.Type.Delete);
		// Same veto rule as canSave: the first non-null message aborts, and later listeners are
		// not polled.
		for (StorageServiceListener listener : listeners) {
			String msg = listener.canRemove(event);
			if (msg != null) 
				throw new StorageServiceException(msg);
		}
	}


	/**
	 * Fires remove event.
	 */
	protected void fireRemoveEvent(final Collection<? extends BaseEntity> entities) {
		if (listeners == null) return;
		// Listeners run directly when there is no display or the caller is already on the Swing
		// event thread. Otherwise delivery is queued on the event thread and this method returns
		// before any listener runs.
		if (GraphicsEnvironment.isHeadless() || SwingUtilities.isEventDispatchThread()) {
			StorageServiceEvent event = createWorkspaceEvent(entities, StorageServiceEvent.Type.Delete);
			for (StorageServiceListener listener : new ArrayList<StorageServiceListener>(listeners)) {
				listener.entitiesRemoved(event);
			}
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					StorageServiceEvent event = createWorkspaceEvent(entities, StorageServiceEvent.Type.Delete);
					// This copies the live listener vector when the task runs, so registrations
					// changed after the fire call still take effect for this event.
					for (StorageServiceListener listener : new ArrayList<StorageServiceListener>(listeners)) {
						listener.entitiesRemoved(event);
					}
				}
			});
		}
	}
	
	/**
	 * Fires save event.
	 */
	protected void fireSaveEvent(final Collection<? extends BaseEntity> entities) {
		if (listeners == null) return;
		// The snapshot is taken at fire time, so a listener added later misses this event even
		// when delivery is deferred. A listener that unregisters itself during dispatch does not
		// disturb the loop.
		final ArrayList<StorageServiceListener> copy = new ArrayList<StorageServiceListener>(listeners);
		if (GraphicsEnvironment.isHeadless() || SwingUtilities.isEventDispatchThread()) {
			StorageServiceEvent event = createWorkspaceEvent(entities, StorageServiceEvent.Type.Update);
			for (StorageServiceListener listener : copy) {
				listener.entitiesSaved(event);
			}
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					StorageServiceEvent event = createWorkspaceEvent(entities, StorageServiceEvent.Type.Update);
					for (StorageServiceListener listener : copy) {
						listener.entitiesSaved(event);
					}
				}
			});
		}
	}
	
	/**
	 * Fires persist event.
	 */
	protected void firePersistEvent(final Collection<? extends BaseEntity> entities) {
		if (listeners == null) return;
		final ArrayList<StorageServiceListener> copy = new ArrayList<StorageServiceListener>(listeners);
		if (GraphicsEnvironment.isHeadless() || SwingUtilities.isEventDispatchThread()) {
			// A persist reuses the entitiesSaved callback, and listeners tell it apart from a save
			// only by the Persist event type.
			StorageServiceEvent event = createWorkspaceEvent(entities, StorageServiceEvent.Type.Persist);
			for (StorageServiceListener listener : copy) {
				listener.entitiesSaved(event);
			}
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					StorageServiceEvent event = createWorkspaceEvent(entities, StorageServiceEvent.Type.Persist);
					for (StorageServiceListener listener : copy) {
						listener.entitiesSaved(event);
					}
				}
			});
		}
	}
	
	/**
	 * Fires global transaction event to all storage listeners.
	 */
	protected void fireGlobalTransaction() {
		if (listeners == null) return;
		final ArrayList<StorageServiceListener> copy = new ArrayList<StorageServiceListener>(listeners);
		if (GraphicsEnvironment.isHeadless() || SwingUtilities.isEventDispatchThread()) {
			for (StorageServiceListener listener : copy) {
				// The workspace itself is passed instead of an event.
				listener.globalTransactionEvent(this);
			}
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (StorageServiceListener listener : copy) {
						// Plain this inside the anonymous Runnable would be the Runnable, not the
						// workspace.
						listener.globalTransactionEvent(AbstractWorkspace.this);
					}
				}
			});
		}
	}
	
	/**
	 * Creates an event.
	 */
	protected StorageServiceEvent createWorkspaceEvent(Collection<? extends BaseEntity> entities, StorageServiceEvent.Type eventType) {
		return new StorageServiceEvent(this, entities, eventType);
	}
	
	/**
	 * Registers listener for link related events, like added and removed links.
	 */
	public void addLinkListener(LinkListener listener) {
		if (linkListeners == null) linkListeners = new Vector<LinkListener>();
		linkListeners.add(listener);
	}
	
	/**
	 * Removes listener for link events.
	 * No events will be received no longer.
	 */
	public void removeLinkListener(LinkListener listener) {
		if (linkListeners == null) return;
		linkListeners.remove(listener);
	}

	/**
	 * Fires remove event to all link listeners.
	 */
	protected void fireLinksRemoved(final List<Link> links) {
		if (linkListeners == null) return;
		// Only headless mode is checked here, not the event thread. With a display, link events
		// are always queued, even when fired from the event thread.
		if (GraphicsEnvironment.isHeadless()) {
			for (LinkListener linkListener : new ArrayList<LinkListener>(linkListeners)) {
				linkListener.linksRemoved(links);
			}
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (LinkListener linkListener : new ArrayList<LinkListener>(linkListeners)) {
						linkListener.linksRemoved(links);
					}
				}
			});
		}
	}
	
	/**
	 * Fires create event to all link listeners.
	 */
	protected void fireLinksCreated(final List<Link> links) {
		if (linkListeners == null) return;
		if (GraphicsEnvironment.isHeadless()) {
			for (LinkListener linkListener : new ArrayList<LinkListener>(linkListeners)) {
				linkListener.linksCreated(links);
			}
		}
		else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					for (LinkListener linkListener : new ArrayList<LinkListener>(linkListeners)) {
						linkListener.linksCreated(links);
					}
				}
			});
		}
	}
	
	/**
	 * Removes child items from list.
	 * An item is dropped when one of its ancestor folders is also in the list.
	 */
	public static<I extends WorkspaceFile> List<I> reduceToHighestElements(List<I> allFiles) {
		// Removals happen on a copy while the loop walks the original. Example: [A, A/B, A/B/c]
		// gives [A], and [A/B, A/B/c] gives [A/B].
		List<I> files = new ArrayList<I>(allFiles);
		
		for (WorkspaceFile file : allFiles) {
			Folder parent = file.getParent();
			
			// Every ancestor up to the top is checked, not just the direct parent.
			while (parent != null) {
				if (files.contains(parent)) {
					// Some element in the list has this file as a descendant,
					// so the file is already covered by that folder.
					files.remove(file);
					break;
				}
			
				parent = parent.getParent();
			}
		}
		
		return files;
	}
	
	/**
	 * Checks whether a moveFile() operation would be legal.
	 * It checks whether the folder the file is to be move to is not a subfolder of it
	 * nor whether the folder is the file's parent.
	 */ 
	public static boolean canMoveFile(WorkspaceFile file, Folder target) {
		if (target == null) return true; // You can move 'to' the null folder; this is the same as moving from a folder to the main workspace
		if (target.contains(file)) return false; // Cannot move to folder that is already parent of the file

		// The path includes the target itself, so moving a folder into itself is refused as well.
		List<Folder> path = new ArrayList<Folder>();
		Folder p = target;
		while (p != null) {
			path.add(p);
			p = p.getParent();
		}

		if (path.contains(file)) return false; // Cannot move a folder to one of its subfolders
		
		return true;
	}
	
	/**
	 * Filters the elements by the given class.
	 */
	@SuppressWarnings("unchecked")
	public static<I extends BaseEntity> List<I> filter(List<?> elements, Class<? extends I>... classes) {
		// With no classes given, every entity passes.
		return filter(elements, Arrays.asList(classes));
	}
	
	@SuppressWarnings("unchecked")
	public static<I extends BaseEntity> List<I> filter(List<?> elements, List<Class<? extends I>> classes) {
		List<I> returns = new ArrayList<I>();
		
		for (Object o : elements) {
			if (o instanceof BaseEntity) {
				boolean added = false;
				
				if (o instanceof EntityReference) {
					o = ((EntityReference)o).getReference();
				}
				
				// First, let's see if classes match this direct child.
				if (classes == null || classes.size() == 0) {
					added = true;
					returns.add((I)o);
				}
				else {
					for (Class<? extends I> c : classes)
						if (c.isAssignableFrom(o.getClass())) {
							if (!returns.contains(o)) {
								returns.add((I)o);
								added = true;
								break;
							}
						}
				}
				
				if (!added && o instanceof Folder) {
					// None of the given classes matched this entity directly,
					// so look into the folder for matching contents.
					Folder f = (Folder)o;
					
					// The same classes are passed on, so folders are searched at any depth, and
					// their results are appended as they come.
					List<I> fromFolder = filter(f.list(), classes);
					returns.addAll(fromFolder);
				}
			}
		}
		
		return returns;
	}
}
