/*
 * A single listener that the tests register for every kind of event; each callback appends its
 * event to a list or raises a counter, and the tests read the package-visible fields directly.
 * Vetoes come from one field, so setting veto makes every save and removal check fail until it is
 * cleared again.
 */
package epos.workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the storage, link and file system events that a workspace sends; vetoes with the
 * message in {@link #veto} while it is set.
 */
class Recorder implements StorageServiceListener, LinkListener, FileSystemListener {

	/**
	 * Null lets every job go through; a non-null text is returned by both canSave and canRemove.
	 */
	String veto;
	final List<StorageServiceEvent> saved = new ArrayList<StorageServiceEvent>();
	final List<StorageServiceEvent> removed = new ArrayList<StorageServiceEvent>();
	final List<List<Link>> linksCreated = new ArrayList<List<Link>>();
	final List<List<Link>> linksRemoved = new ArrayList<List<Link>>();
	/**
	 * Kept in step with files by file(), so the same index in both lists describes the same event.
	 */
	final List<String> fileEvents = new ArrayList<String>();
	final List<FileSystemEvent> files = new ArrayList<FileSystemEvent>();
	/**
	 * Raised by each globalTransactionEvent call.
	 */
	int transactions;

	public String canSave(StorageServiceEvent event) {
		return veto;
	}

	public String canRemove(StorageServiceEvent event) {
		return veto;
	}

	public void entitiesSaved(StorageServiceEvent event) {
		saved.add(event);
	}

	public void entitiesRemoved(StorageServiceEvent event) {
		removed.add(event);
	}

	public void globalTransactionEvent(Workspace workspace) {
		transactions++;
	}

	public void linksCreated(List<Link> links) {
		linksCreated.add(links);
	}

	public void linksRemoved(List<Link> links) {
		linksRemoved.add(links);
	}

	private void file(String kind, FileSystemEvent event) {
		fileEvents.add(kind);
		files.add(event);
	}

	public void fileAdded(FileSystemEvent event) {
		file("added", event);
	}

	public void fileChanged(FileSystemEvent event) {
		file("changed", event);
	}

	public void fileRemoved(FileSystemEvent event) {
		file("removed", event);
	}

	public void fileTemporaryRemoved(FileSystemEvent event) {
		file("temporaryRemoved", event);
	}

	/** The names of the files of the last file system event */
	String lastFiles() {
		StringBuilder b = new StringBuilder();
		// Takes the last recorded event, so it needs at least one; the names are joined by commas,
		// with none before the first.
		for (WorkspaceFile f : files.get(files.size() - 1).getFiles())
			b.append(b.length() == 0 ? "" : ",").append(f.getName());
		return b.toString();
	}
}
