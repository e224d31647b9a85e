/*
 * Maps each EclipseLink log entry that passes the session's level filter onto a log4j level, then
 * writes the formatted message with any attached exception.
 */
package epos.workspace.eclipselink;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.persistence.logging.AbstractSessionLog;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;

/**
 * EclipseLink session log that writes to log4j.
 */
public class DBLogger extends AbstractSessionLog {

	private final Logger log = Logger.getLogger(DBLogger.class);

	/**
	 * Writes the entry to log4j at the matching level.
	 */
	@Override
	public void log(SessionLogEntry entry) {
		if (!shouldLog(entry.getLevel()))
			return;
		Level level = Level.DEBUG;
		// Tests run from the most severe level down: SEVERE becomes ERROR, WARNING becomes WARN,
		// INFO and CONFIG become INFO, and finer entries stay DEBUG.
		if (entry.getLevel() >= SessionLog.SEVERE)
			level = Level.ERROR;
		else if (entry.getLevel() >= SessionLog.WARNING)
			level = Level.WARN;
		else if (entry.getLevel() >= SessionLog.CONFIG)
			level = Level.INFO;
		log.log(level, formatMessage(entry), entry.getException());
	}
}
