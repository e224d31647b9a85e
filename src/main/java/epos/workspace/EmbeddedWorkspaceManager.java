package epos.workspace;

import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

/**
 * embedded workspace manager used in non-server scenarios 
 * (i.e. as embedded library) to have basic workspace functionality without a
 * server component
 *
 */
public class EmbeddedWorkspaceManager implements WorkspaceManager {
	
	/**
	 * used logger
	 */
	protected Logger log = Logger.getLogger(EmbeddedWorkspaceManager.class);
			
	/**
	 * workspace directory
	 */
	private File workspaceDir;
	
	/**
	 * collect entities flag
	 */
	private boolean collectEntities;
	
	/**
	 * entity descriptions
	 */
	private List<EntityDescription> entityDescriptions;
	
	/**
	 * used plugin controller	
	 */
	private PluginController controller;
	
	/**
	 * workspace (if known)
	 */
	protected EmbeddedWorkspace workspace;
	
	/**
	 * searchservice (if known)
	 */
	private SearchService searchService;
	
	/**
	 * creates the workspace manager (should be done before start, to be done in an injectable way by the framework)
	 * @param controller plugin controller
	 */
	@Inject
	public EmbeddedWorkspaceManager(PluginController controller) {
		this.controller = controller;
	}
	
	@Override
	public void start(java.io.File workspaceDirectory) {
		workspaceDir = workspaceDirectory;
		// Each start discards the previous workspace and creates an empty one. The directory is
		// stored but nothing is read from it.
		workspace = new EmbeddedWorkspace();
	}
	
	@Override
	public void shutdown() {
		//nothing to be done
	}
	
	@Override
	public java.io.File getWorkspaceDir() {
		return workspaceDir;
	}
	
	@Override
	public Workspace getWorkspace() {
		// Returns null until start has been called.
		return workspace;
	}
	
	@Override
	public boolean isCollectEntities() {
		return collectEntities;
	}
	
	@Override
	public void setCollectEntities(boolean collectEntities) {
		this.collectEntities = collectEntities;
	}

	@Override
	public List<EntityDescription> getEntityDescriptions() {
		// Descriptions are collected once. collectEntities assigns the list before it can throw,
		// so after a failure the list is dropped and a later call collects again.
		if (entityDescriptions == null) {
			try {
				collectEntities();
			} catch (RuntimeException e) {
				entityDescriptions = null;
				throw e;
			}
		}
		return entityDescriptions;
	}
	
	@Override
	public FileSystem getFileSystem() {
		// The cast holds because the workspace is an EmbeddedWorkspace. Before start the result is
		// null.
		return (FileSystem) getWorkspace();
	}
	
	@Override
	public SearchService getSearchService() {
		if (searchService == null) {
			// Created once on first use; every search on it throws.
			searchService = new EmbeddedSearchService();
		}
		return searchService;
	}


	/**
	 * Collects the entity descriptions from the plugin extensions
	 */
	protected void collectEntities() {
		//find all entities that are enabled 
		entityDescriptions = new ArrayList<EntityDescription>();
		
		ExtensionPoint ep = null;
		try {
			// A missing core plugin is fatal and surfaces as a RuntimeException.
			ep= controller.getPlugin("EposCore").getExtensionPoint("Entity");
		} catch(PluginLifecycleException e1) {
			log.fatal("Unable to load core plugin to initialize Enities!",e1);
			throw new RuntimeException(e1);
		}
		Collection<Extension> es = ep.getAvailableExtensions();
		
		ArrayList<String> started = new ArrayList<String>();
		for (Extension e : es) {
			String pluginID = e.getDeclaringPluginDescriptor().getId();
			if (started.contains(pluginID)) {
				continue;
			} else {
				started.add(pluginID);
				try {
					// Each declaring plugin is activated once per pass. Activation failures are
					// ignored, and the plugin's extensions are still registered below.
					controller.activatePlugin(pluginID);
					controller.getPluginClassLoader(e.getDeclaringPluginDescriptor());
				} catch (PluginLifecycleException e1) {
				}
			}
		}

		// The running count is logged only for the "Entity" extension point.
		int i = 1;
		for (Extension e : es) {
			EntityDescription entity = new EntityDescription(e);
			Logger.getLogger(getClass()).info("Registered Entity:" + entity.getClassName() + "(" + i++ + " of " + es.size() + ")");
			entityDescriptions.add(entity);
		}
		
		try {
			ep = controller.getPlugin("EposCore").getExtensionPoint("File");
		} catch(PluginLifecycleException e1) {
			log.fatal("Unable to load core plugin to initialize Files!",e1);
			throw new RuntimeException(e1);
		}
		es = ep.getAvailableExtensions();
		for (Extension e : es) {
			String pluginID = e.getDeclaringPluginDescriptor().getId();
			// started carries over from the "Entity" pass, so plugins already activated are
			// skipped here.
			if (started.contains(pluginID)) {
				continue;
			} else {
				started.add(pluginID);
				try {
					controller.activatePlugin(pluginID);
					controller.getPluginClassLoader(e.getDeclaringPluginDescriptor());
				} catch (PluginLifecycleException e1) {
				}
			}
		}
		for (Extension e : es) {
			entityDescriptions.add(new EntityDescription(e));
		}
		
		try {
			ep = controller.getPlugin("EposCore").getExtensionPoint("SimpleEntity");
		} catch(PluginLifecycleException e1) {
			log.fatal("Unable to load core plugin to initialize SimpleEnity!",e1);
			throw new RuntimeException(e1);
		}
		
		es = ep.getAvailableExtensions();
		
		// started is reset here, so plugins activated in the earlier passes are activated again.
		started = new ArrayList<String>();
		for (Extension e : es) {
			String pluginID = e.getDeclaringPluginDescriptor().getId();
			if (started.contains(pluginID)) {
				continue;
			} else {
				started.add(pluginID);
				try {
					controller.activatePlugin(pluginID);
					controller.getPluginClassLoader(e.getDeclaringPluginDescriptor());
				} catch (PluginLifecycleException e1) {
				}
			}
		}
		for (Extension e : es) {
			entityDescriptions.add(new EntityDescription(e));
		}
	}

	@Override
	public boolean lockWorkspace() {
		// This workspace is never locked.
		return false;
	}
	
	class EmbeddedSearchService implements SearchService<BaseEntity> {

		@Override
		public List<SearchService.SearchResult<BaseEntity>> search(String query) {
			throw new UnsupportedOperationException( "Fulltext search not supported in embedded mode !");
		}
	}
}
