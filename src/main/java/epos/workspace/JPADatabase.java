package epos.workspace;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;

import javax.persistence.EntityManagerFactory;
import javax.swing.JComponent;

import org.apache.ddlutils.Platform;

/**
 * A {@link JPADatabase} implements the configuration needed to provide an
 * {@link EntityManagerFactory} for a certain database.
 */
public interface JPADatabase extends Serializable {

	/**
	 * Returns the name of this database.
	 */
	public String getName();

	/**
	 * Creates a dialog which must allow the user to enter the database configuration
	 * from the GUI.
	 */
	public JComponent createDialog();

	/**
	 * Sets the {@link EntityManagerFactory} properties for this database and the
	 * directory where (embedded) databases can be created.
	 */
	public void configure(Map<String, String> props, File databaseFolder);

	/**
	 * Validates the properties to see if they are set correctly / valid and if it
	 * can connect to the database.
	 * <p>
	 * This method never throws exceptions but returns <code>null</code> when
	 * everything is set correctly, and the error string otherwise.
	 */
	public String validate();

	/**
	 * Customizes the given {@link EntityManagerFactory}.
	 */
	public void customize(EntityManagerFactory manager);
	
	/**
	 * Returns the DdlUtils platform for the given connection.
	 */
	public Platform getDDLUtilPlatform(Connection conn);
}
