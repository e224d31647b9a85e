package epos.workspace;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import epos.util.FileUtils;
import epos.workspace.eclipselink.DBLogger;
import epos.workspace.eclipselink.DynamicPersistenceProvider;
import epos.workspace.eclipselink.JavaDBExtended;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.extension.AllPluginsClassLoader;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;

/**
 * Starts and configures the JPA persistence provider and creates the
 * {@link JPAWorkspace}.
 * 
 */
public class JPAWorkspaceManager implements WorkspaceManager {

	/**
	 * Version of the expected workspace structure. It is written to the
	 * version file; if the version file matches, the tables are not created
	 * again.
	 */
	private final static String VERSION = "0.9";

	/**
	 * Default providers used when no stored JPADatabase is loaded. setDatabase picks one of them.
	 */
	public enum Database {
		HSQLDB, Derby
	}

	private boolean useSingleEntityManager;

	/**
	 * Database object to customize database configurations and operations
	 */
	private JPADatabase databaseConfiguration;

	/**
	 * Name of the persistence unit
	 */
	private final String persistenceUnitName = "workspace";

	/**
	 * Defines the version file in the workspace directory
	 */
	private static final String VERSION_FILE_NAME = "epos.version";

	protected Logger log = Logger.getLogger(getClass());


	/**
	 * Stores all Entities defined by the plugins.
	 */
	private List<EntityDescription> entityDescriptions;

	/**
	 * Contains the directory of the current workspace
	 */
	protected File workspaceDir;

	/**
	 * Reference to the current workspace implementation
	 */
	protected Workspace workspace;

	/**
	 * Indicates whether the Entity descriptions from the plugins should be collected
	 */
	protected boolean collectEntities = true;

	/**
	 * Entity Manager Factory
	 */
	private EntityManagerFactory emf;

	/**
	 * Array of all Entity classes
	 */
	private String[] entityClasses;

	/**
	 * Stays true unless prepareDirectoryStructure finds a version file whose first line, trimmed,
	 * equals VERSION.
	 */
	private boolean createTables = true;

	private Database database = Database.Derby;

	private PluginController controller;
	private boolean searchEnable;

	/**
	 * Built by Guice from the "search.enabled" and "jpa.single.manager" bindings. Entities are
	 * then gathered from the plugin registry.
	 */
	@Inject
	public JPAWorkspaceManager(PluginController controller, @Named("search.enabled") boolean searchEnable, @Named("jpa.single.manager") boolean singleEntityManager) {
		this.controller = controller;
		this.searchEnable = searchEnable;
		this.useSingleEntityManager = singleEntityManager;
	}

	/**
	 * Use the given parameters instead of looking up the entity beans in the plugin registry.
	 * @param directory
	 * @param classes
	 * @param useSingleManager
	 */
	JPAWorkspaceManager(File directory, String[] classes, boolean useSingleManager) {
		// There is no plugin controller here, so entity collection stays off and the given class
		// names are used as the entity list.
		this.workspaceDir = directory;
		collectEntities = false;
		this.entityClasses = classes;
		this.useSingleEntityManager = useSingleManager;
	}
	/**
	 * Sets the workspace directory and loads a stored database configuration,
	 * if one is present.
	 */
	public void start(File workspaceDirectory) {
		log.info("Starting Database manager");
		// This changes the parser factory for the whole JVM, not just for this manager.
		System
				.setProperty("javax.xml.parsers.SAXParserFactory",
						"com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl");

		// Set workspace directory
		this.workspaceDir = workspaceDirectory;

		// A serialized JPADatabase in the workspace overrides the Derby or HSQLDB default. Any
		// read or cast failure keeps whatever configuration was set before.
		File dbObject = new File(workspaceDir, "database.obj");
		if (dbObject.exists()) {
			try (FileInputStream file = new FileInputStream(dbObject); ObjectInputStream in = new ObjectInputStream(file)) {
				Object o = in.readObject();
				if (o != null) {
					databaseConfiguration = (JPADatabase)o;
				}
			} catch (Exception e) {
				log.error("Error while loading database object ! Using default instance !");
			}
		}

	}

	/**
	 * Shutdown the current entityManagerFactory
	 */
	public void shutdown() {
		log.info("Stopping JPAWorkspaceManager");

		// Only a created workspace has a factory to close. Otherwise nothing is shut down here.
		if (workspace != null && emf != null) {
			log.info("Close EMF");
			emf.close();
			workspace = null;
			emf = null;

			if (database == Database.Derby) {
				try {
					// Embedded Derby reports a successful engine shutdown by throwing
					// SQLException, so returning normally means the engine is still running.
					DriverManager.getConnection("jdbc:derby:;shutdown=true");
					throw new IllegalStateException("Derby shutdown failed");
				} catch (SQLException e) {
					// Shutdown was successful
					log.info("Derby database closed properly");
				}
			}
		}
		workspace = null;
	}

	/**
	 * Prepares the workspace directory, creating it if needed, and checks the
	 * version file.
	 * 
	 * @return true if the workspace is new or its version matches
	 * @throws IOException
	 */
	protected boolean prepareDirectoryStructure() throws IOException {
		boolean versionOK = false;

		// Test if a workspace directory is available
		if (workspaceDir == null) {

			// In dummy mode workspaceDir stays null, and no directory or version check is done.
			if (System.getProperty("workspace.dummy") != null) {
				log.warn("No Workspace set. Using Dummy mode.");
				return true;

			} else {

				// A fresh temporary directory counts as a new workspace, so its tables are
				// created.
				File tmpDir = FileUtils.createTempDir(System.getProperty("user.name") + "-eposWS");
				log.warn("No Workspace set. Switching to temorary workspace in " + tmpDir.getAbsolutePath());
				workspaceDir = tmpDir;
				versionOK = true;
			}
		}
		if (!workspaceDir.exists()) {
			log.info("Creating workspace directory in " + workspaceDir.getAbsolutePath());
			if (workspaceDir.mkdirs() == false) {
				log.error("Error! Creating the workspace directory in " + workspaceDir.getAbsolutePath() + " failed!");
			}
			// A newly made directory holds no old tables, so the version is treated as matching.
			versionOK = true;
		}

		log.info("Using Workspace directory: " + workspaceDir.getAbsolutePath());

		// Check if the workspace version is matching the current version
		if (!versionOK) {
			try {
				// A missing or unreadable file, or any read error, leaves versionOK false and
				// createTables true.
				File versionFile = new File(workspaceDir, VERSION_FILE_NAME);
				if (versionFile.canRead()) {

					BufferedReader in = new BufferedReader(new FileReader(versionFile));
					String line = in.readLine();
					in.close();

					line = line.trim();
					if (line != null) {
						if (line.equals(VERSION)) {
							versionOK = true;
							createTables = false;
						}
					}
				}
			} catch (Exception e) {
				// Ignore
			}

		}

		return versionOK;
	}

	/**
	 * Configuration for eclipselink.
	 * 
	 * @param persistenceUnitName
	 * @param classes
	 * @return
	 */
	protected Map<String, String> loadConfiguration(String persistenceUnitName, String[] classes) {
		Map<String, String> properties = new HashMap<String, String>();

		// --- Database Provider configuration
		if (databaseConfiguration != null) {
			// A loaded JPADatabase takes precedence over the database field, so setDatabase has no
			// effect once one exists.
			databaseConfiguration.configure(properties, workspaceDir);

		} else {
			if (database == Database.HSQLDB) {
				configureHSQL(properties);
			} else if (database == Database.Derby) {
				configureDerby(properties);
			}
		}

		// Without a valid version file the DDL is also written to the
		// workspace directory (see prepareDirectoryStructure method)
		if (createTables) {
			properties.put("eclipselink.ddl-generation", "create-tables");
			properties.put("eclipselink.application-location", workspaceDir.getAbsolutePath() + File.separator);
			properties.put("eclipselink.ddl-generation.output-mode", "both");
		} else {
			properties.put("eclipselink.ddl-generation", "create-tables");
		}

		// ---- Logging
		properties.put("eclipselink.logging.logger", DBLogger.class.getName());
		properties.put("eclipselink.logging.level", "OFF");

		// --- Lazy Loading configuration

		// Are all entity classes weaved ?
		boolean weaved = true;

		// Weaving is set to "static" only when every class has _persistence_post_clone. The loop
		// stops at the first class without it. A class that cannot be loaded also clears the flag,
		// while other errors are only logged. An empty class list yields "static".
		for (String aClass : classes) {
			try {
				Class<?> cl = AllPluginsClassLoader.getInstance().loadClass(aClass);

				try {
					weaved &= (cl.getMethod("_persistence_post_clone") != null);
					log.info("Checked weaving for " + aClass + " : " + weaved);
					if (!weaved)
						break;
				} catch (NoSuchMethodException e) {
					weaved = false;
					log.info("Checked weaving for " + aClass + " : " + weaved);
					break;
				} catch (Throwable error) {
					log.error("Error while checking entity class " + aClass, error);
				}

			} catch (ClassNotFoundException e) {
				log.error("Unable to load entity class " + aClass, e);
				weaved = false;
				log.info("Checked weaving for " + aClass + " : " + weaved);
			} catch (Throwable error) {
				log.error("Error while checking entity class " + aClass, error);
			}
		}
		properties.put("eclipselink.weaving", weaved ? "static" : "false");
		if (!weaved) {
			log.warn("LAZY LOADING IS DISABLED !!!!!! Make sure you do static weaving before deployment !");
		}

		/** --- Embedded Full Text Search Configuration ---- */
		if (searchEnable) {
			properties.put("compass.engine.connection", "file://" + workspaceDir.getAbsolutePath() + File.separator
					+ "compass.index");

			properties.put("eclipselink.session.customizer",
					"org.compass.gps.device.jpa.embedded.eclipselink.CompassSessionCustomizer");

		}

		return properties;
	}

	/**
	 * Configures the HSQL database instance used
	 * 
	 * @param m
	 */
	protected void configureHSQL(Map<String, String> m) {
		m.put("eclipselink.jdbc.user", "sa");
		m.put("eclipselink.jdbc.password", "");
		m.put("eclipselink.jdbc.batch-writing", "Buffered");

		m.put("eclipselink.target-database", "HSQL");
		m.put("eclipselink.jdbc.driver", "org.hsqldb.jdbcDriver");
		// For example, workspace /data/ws gives jdbc:hsqldb:file:/data/ws/workspace;shutdown=true.
		m.put("eclipselink.jdbc.url", new StringBuilder().append("jdbc:hsqldb:file:")
				.append(workspaceDir.getAbsolutePath()).append("/").append(persistenceUnitName).append(";shutdown=true")
				.toString());
	}

	/**
	 * Configure Derby database
	 * 
	 * @param m
	 */
	protected void configureDerby(Map<String, String> m) {
		m.put("eclipselink.jdbc.user", "");
		m.put("eclipselink.jdbc.password", "");

		m.put("eclipselink.target-database", JavaDBExtended.class.getName());
		m.put("eclipselink.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// For example, workspace /data/ws gives jdbc:derby:/data/ws/workspace;create=true, which
		// creates the database on first use.
		m.put("eclipselink.jdbc.url", new StringBuilder("jdbc:derby:").append(workspaceDir.getAbsolutePath())
				.append("/").append(persistenceUnitName).append(";create=true").toString());

		// This is a JVM-wide property that sends Derby's log to derby.log inside the workspace.
		System.setProperty("derby.stream.error.file", new File(workspaceDir, "derby.log").getAbsolutePath());
	}




	protected void initWorkspace() throws Exception {
		log.info("Preparing workspace structure");
		// Must run before the version file is written, because it reads the old version file to
		// decide createTables. It may also switch workspaceDir to a temporary directory.
		prepareDirectoryStructure();

		if (collectEntities) {
			log.info("Collecting Entities for DB Table creation");
			collectEntities();
		}

		log.info("Initialize DB");

		// Write workspace version
		writeVersionFile();

		// Collect the names of all entity classes
		String[] classes;

		// Class names passed to the package-private constructor win over the collected
		// descriptions.
		if (entityClasses == null) {
			classes = new String[entityDescriptions.size()];
			for (int i = 0; i < classes.length; i++) {
				classes[i] = entityDescriptions.get(i).getClassName();
			}
		} else {
			classes = entityClasses;
		}

		
		// A factory left from an earlier attempt is reused, so the configuration is built only
		// once per factory.
		if (emf == null) {
			Map<String, String> configuration = loadConfiguration(persistenceUnitName, classes);
			
			// Set before the factory is created so that lookups through the context class loader
			// reach the classes of every plugin.
			Thread.currentThread().setContextClassLoader(AllPluginsClassLoader.getInstance());
			// Create the EntityManagerFactory
			emf = new DynamicPersistenceProvider(classes).createEntityManagerFactory(persistenceUnitName,
					configuration);
			
			// Customizing failures are only logged, and the factory is kept either way.
			try{
				if (databaseConfiguration != null) {
					databaseConfiguration.customize(emf);
				} else if (database == Database.Derby) {
					new DerbyDatabase().customize(emf);
				}

			}catch(Exception e){
				log.warn("Error while customizing database : " + e.getMessage());
			}

		}
		// Create workspace object
		workspace = new JPAWorkspace(emf, searchEnable, useSingleEntityManager);
		
	}

	

	/**
	 * @return the databaseConfiguration
	 */
	public JPADatabase getDatabaseConfiguration() {
		// Creating the default here means later workspace creation uses this Derby configuration
		// instead of the database field.
		if (databaseConfiguration == null)
			databaseConfiguration = new DerbyDatabase();

		return databaseConfiguration;
	}

	protected List<String> createClassList(List<EntityDescription> descriptions) {

		ArrayList<String> classNames = new ArrayList<String>();

		for (EntityDescription description : descriptions) {
			classNames.add(description.getClassName());
		}

		return classNames;
	}

	/**
	 * Finds all entity descriptions defined by the plugins
	 */
	protected void collectEntities() {
		// Entity, File and SimpleEntity extensions are appended in that order. Each declaring
		// plugin is activated first. A plugin that fails to activate is skipped, but its
		// extensions are still registered.
		entityDescriptions = new ArrayList<EntityDescription>();
		Collection<Extension> es;
		ExtensionPoint ep = null;
		try {
			ep = controller.getPlugin("EposCore").getExtensionPoint("Entity");
		} catch (PluginLifecycleException e) {
			log.fatal("Unable to load core plugin to initialize Enities!", e);
			throw new RuntimeException(e);
		}
		es = ep.getAvailableExtensions();
		//load all plugins of the extensions
		ArrayList<String> started = new ArrayList<String>();
		for (Extension e : es) {
			String pluginID = e.getDeclaringPluginDescriptor().getId();
			if (started.contains(pluginID))
				continue;
			started.add(pluginID);
			try {
				controller.activatePlugin(pluginID);
				controller.getPluginClassLoader(e.getDeclaringPluginDescriptor());
			} catch (PluginLifecycleException e1) {
				continue;
			}
		}
		int i = 1;
		for (Extension e : es) {
			EntityDescription entity = new EntityDescription(e);
			log.info("Registered Entity:" + entity.getClassName() + "(" + i++ + " of " + es.size() + ")");
			
			entityDescriptions.add(entity);

		}
		
		try {
			ep = controller.getPlugin("EposCore").getExtensionPoint("File");
		} catch (PluginLifecycleException e) {
			log.fatal("Unable to load core plugin to initialize Files!", e);
			throw new RuntimeException(e);
		}
		es = ep.getAvailableExtensions();
		for (Extension e : es) {
			String pluginID = e.getDeclaringPluginDescriptor().getId();
			if (started.contains(pluginID))
				continue;
			started.add(pluginID);
			try {
				controller.activatePlugin(pluginID);
				controller.getPluginClassLoader(e.getDeclaringPluginDescriptor());
			} catch (PluginLifecycleException e1) {
				continue;
			}
		}
		 i = 1;
		for (Extension e : es) {
			EntityDescription entity = new EntityDescription(e);
			entityDescriptions.add(entity);
			log.info("Registered File Entity:" + entity.getClassName() + "(" + i++ + " of " + es.size() + ")");

		}
		try {
			ep = controller.getPlugin("EposCore").getExtensionPoint("SimpleEntity");
		} catch (PluginLifecycleException e) {
			log.fatal("Unable to load core plugin to initialize SimpleEnity!", e);
			throw new RuntimeException(e);
		}
		es = ep.getAvailableExtensions();
		// The list starts empty again, so plugins already handled for Entity or File are activated
		// once more.
		started = new ArrayList<String>();
		for (Extension e : es) {
			String pluginID = e.getDeclaringPluginDescriptor().getId();
			if (started.contains(pluginID))
				continue;
			started.add(pluginID);
			try {
				controller.activatePlugin(pluginID);
				controller.getPluginClassLoader(e.getDeclaringPluginDescriptor());
			} catch (PluginLifecycleException e1) {
				continue;
			}
		}
		 i = 1;
		for (Extension e : es) {
			EntityDescription entity = new EntityDescription(e);
			entityDescriptions.add(entity);
			log.info("Registered Simple Entity:" + entity.getClassName() + "(" + i++ + " of " + es.size() + ")");
		}

	}

	/**
	 * Writes the version file to the current workspaceDir
	 */
	protected void writeVersionFile() {
		// Overwrites any existing file with just VERSION and no line break. Failures are logged,
		// not thrown.
		File versionFile = new File(workspaceDir, VERSION_FILE_NAME);

		try (BufferedWriter out = new BufferedWriter(new FileWriter(versionFile))) {
			out.write(VERSION);
		} catch (IOException e) {
			log.error("Error writing version file !", e);
		}
	}

	public File getWorkspaceDir() {
		return workspaceDir;
	}

	@Override
	public boolean isCollectEntities() {
		return collectEntities;
	}

	@Override
	public void setCollectEntities(boolean collectEntities) {
		this.collectEntities = collectEntities;
	}

	/**
	 * Synchronized so the workspace is built by one caller at a time. If creation fails, workspace
	 * stays null and the next call tries again.
	 */
	public synchronized Workspace getWorkspace() {

		if (workspace == null) {
			try {
				log.info("Creating workspace");
				initWorkspace();

			} catch (Exception e) {
				log.fatal("Unable to initialize the workspace", e);
				throw new RuntimeException("Fata error while initializing workspace." + " Unable to load/create workspace in "
						+ workspaceDir, e);
			}
		}
		return workspace;
	}

	/**
	 * Return an unmodifiable list of all entity descriptions defined by the core plugin
	 */
	public List<EntityDescription> getEntityDescriptions() {
		// entityDescriptions is filled only by collectEntities. Before the first workspace is
		// created, or when entities are not collected, it is null and this call throws
		// NullPointerException.
		return Collections.unmodifiableList(entityDescriptions);
	}

	/**
	 * Tells which database provider should be used (defaults to Derby). This
	 * method must be called BEFORE the first workspace is created.
	 * 
	 * @param db
	 */
	public void setDatabase(Database db) {
		// Ignored once a JPADatabase has been loaded in start or created by
		// getDatabaseConfiguration.
		this.database = db;
	}

	@Override
	public FileSystem getFileSystem() {
		// Creates the workspace on first use. That workspace must also implement FileSystem.
		return (FileSystem) getWorkspace();
	}

	@Override
	public SearchService getSearchService() {
		return (SearchService) getWorkspace();
	}

	@Override
	public boolean lockWorkspace() {
		// Locking is not implemented
		return true;
	}

}
