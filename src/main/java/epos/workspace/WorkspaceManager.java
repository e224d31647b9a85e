package epos.workspace;

import java.io.File;
import java.util.List;

/**
 * Starts, provides and shuts down the workspace of the application.
 */
public interface WorkspaceManager {

	/**
	 * Starts the manager on the given workspace directory.
	 */
	public void start(File workspaceDirectory);

	/**
	 * Shuts the manager down.
	 */
	public void shutdown();

	/**
	 * Returns the workspace directory.
	 */
	public File getWorkspaceDir();

	/**
	 * Returns the workspace.
	 */
	public Workspace getWorkspace();

	/**
	 * Tells whether entity descriptions are collected from the plugins.
	 */
	public boolean isCollectEntities();

	/**
	 * Sets whether entity descriptions are collected from the plugins.
	 */
	public void setCollectEntities(boolean collectEntities);

	/**
	 * Returns the entity descriptions of the plugins.
	 */
	public List<EntityDescription> getEntityDescriptions();

	/**
	 * Returns the file system view of the workspace.
	 */
	public FileSystem getFileSystem();

	/**
	 * Returns the full-text search.
	 */
	public SearchService getSearchService();

	/**
	 * Locks the workspace.
	 */
	public boolean lockWorkspace();
}
