package epos.workspace.eclipselink;

import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitTransactionType;

import org.apache.log4j.Logger;
import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.jpa.PersistenceProvider;

/**
 * An EclipseLink {@link PersistenceProvider} whose persistence unit is built from the given entity
 * class names instead of a persistence.xml.
 */
public class DynamicPersistenceProvider extends PersistenceProvider {

	private final Logger log = Logger.getLogger(DynamicPersistenceProvider.class);

	/** Names of the entity classes */
	private final String[] classes;

	/**
	 * Creates the provider for the given entity classes.
	 */
	public DynamicPersistenceProvider(String[] classes) {
		this.classes = classes;
	}

	/**
	 * Creates the factory of the unit with the given name. The classes are loaded through the
	 * context class loader, and the unit's root is their own location, so nothing else is scanned.
	 * Each factory gets a session name of its own from its JDBC URL, so several workspaces may be
	 * open at once.
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public EntityManagerFactory createEntityManagerFactory(String name, Map properties) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Properties props = new Properties();
		props.putAll(properties);
		if (!props.containsKey(PersistenceUnitProperties.SESSION_NAME))
			props.put(PersistenceUnitProperties.SESSION_NAME, name + ":" + props.get("eclipselink.jdbc.url"));

		SEPersistenceUnitInfo info = new SEPersistenceUnitInfo();
		info.setPersistenceUnitName(name);
		info.setTransactionType(PersistenceUnitTransactionType.RESOURCE_LOCAL);
		info.setManagedClassNames(Arrays.asList(classes));
		info.setExcludeUnlistedClasses(true);
		info.setClassLoader(loader);
		info.setNewTempClassLoader(loader);
		info.setProperties(props);
		try {
			info.setPersistenceUnitRootUrl(loader.loadClass(classes[0]).getProtectionDomain().getCodeSource().getLocation());
		} catch (ClassNotFoundException e) {
			log.error("Unable to load entity class " + classes[0], e);
		}
		return createContainerEntityManagerFactory(info, props);
	}
}
