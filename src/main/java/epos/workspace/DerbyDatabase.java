/*
 * Sets up an embedded Derby database for a JPA workspace. configure fills EclipseLink connection
 * properties that point at a database directory inside the workspace folder, and sends Derby's log
 * file to the same folder. customize then runs two best-effort schema migrations through the
 * opened factory, each in its own transaction. getDDLUtilPlatform wraps a caller-supplied
 * connection so that DdlUtils works on it.
 */
package epos.workspace;

import epos.workspace.eclipselink.JavaDBExtended;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.swing.JComponent;

import org.apache.ddlutils.DatabaseOperationException;
import org.apache.ddlutils.Platform;
import org.apache.ddlutils.platform.derby.DerbyPlatform;

public class DerbyDatabase implements JPADatabase{

	private String persistenceUnitName="workspace";

	private static final long serialVersionUID = 6383141903407759058L;

	public String toString(){
		return this.getName();
	}

	public String getName(){
		return "Local Database";
	}

	public JComponent createDialog(){
		return null;
	}

	public void configure(Map<String, String> m, File workspaceDir){
		m.put("eclipselink.jdbc.user", "");
		m.put("eclipselink.jdbc.password", "");
		m.put("eclipselink.target-database", JavaDBExtended.class.getName());
		m.put("eclipselink.jdbc.driver", "org.apache.derby.jdbc.EmbeddedDriver");
		// A workspace directory D gives jdbc:derby:D/workspace;create=true, where create=true
		// makes Derby create the database on first open instead of failing.
		m.put("eclipselink.jdbc.url", "jdbc:derby:"+workspaceDir.getAbsolutePath()+"/"+persistenceUnitName+";create=true");

		// This is a JVM-wide system property, so the last workspace configured sets the log
		// location, and it only takes effect if set before Derby boots.
		System.setProperty("derby.stream.error.file", new File(workspaceDir, "derby.log").getAbsolutePath());

	}

	public String validate(){
		return null;
	}

	public void customize(EntityManagerFactory emf){
		// schema updates for older workspaces; failures are ignored
		EntityManager m=emf.createEntityManager();
		try{
			m.getTransaction().begin();
			// Widens the NOTE column to a CLOB of 2097152 characters; if this fails, the exception
			// is dropped so the second migration still runs.
			m.createNativeQuery("ALTER TABLE BASEENTITY ALTER NOTE SET DATA TYPE CLOB(2097152)").executeUpdate();
			m.getTransaction().commit();
		}
		catch(Exception ignore) {
			// The exception may come from begin or commit, so rollback is attempted only while a
			// transaction is still open.
			if (m.getTransaction().isActive()) m.getTransaction().rollback();
		}
		m.close();
		// A fresh EntityManager keeps the copy below independent of whatever state the failed or
		// finished first step left behind.
		m=emf.createEntityManager();
		try{
			m.getTransaction().begin();
			// Copies every row of APP.INTERVAL into APP.SEQUENCEINTERVAL, keeping IDs and all
			// listed columns; any failure rolls back the whole insert, so no partial set of rows
			// is committed.
			m.createNativeQuery("INSERT INTO APP.SEQUENCEINTERVAL (ID,"
					+ "\n	START,"
					+ "\n	ENDING,"
					+ "\n	ORDERTERM,"
					+ "\n	STARTFUZZYEND,"
					+ "\n	STARTFUZZYSTART,"
					+ "\n	ENDFUZZYEND,"
					+ "\n	ENDFUZZYSTART,"
					+ "\n	STARTTYPE,"
					+ "\n	ENDTYPE,"
					+ "\n	ORIGIN_ID,"
					+ "\n	PARENT_ID)\n\n"
					+ "SELECT"
					+ "\n	ID,"
					+ "\n	START,"
					+ "\n	ENDING,"
					+ "\n	ORDERTERM,"
					+ "\n	STARTFUZZYEND,"
					+ "\n	STARTFUZZYSTART,"
					+ "\n	ENDFUZZYEND,"
					+ "\n	ENDFUZZYSTART,"
					+ "\n	STARTTYPE,"
					+ "\n	ENDTYPE,"
					+ "\n	ORIGIN_ID,"
					+ "\n	PARENT_ID"
					+ "\nFROM"
					+ "\n	APP.INTERVAL").executeUpdate();
			m.getTransaction().commit();
		}
		catch(Exception ignore) {
			if (m.getTransaction().isActive()) m.getTransaction().rollback();
		}
		m.close();
	}

	/**
	 * borrowConnection always hands out the given connection and returnConnection does nothing, so
	 * DdlUtils never closes it and the caller keeps ownership.
	 */
	public Platform getDDLUtilPlatform(final Connection connection){
		return new DerbyPlatform() {
			@Override
			public Connection borrowConnection()
					throws DatabaseOperationException{
				return connection;
			}
			@Override
			public void returnConnection(Connection connection){
			}
		};
	}
}
