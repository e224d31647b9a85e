package epos.util;

import org.apache.log4j.Logger;

/**
 * Service that tells the user about the progress of work; this one logs the messages.
 */
public class MessageService {

	private final Logger log = Logger.getLogger(MessageService.class);

	/**
	 * Tells an informational message of the given source.
	 */
	public void info(Object source, String message) {
		log.info(source.getClass().getSimpleName() + ": " + message);
	}
}
