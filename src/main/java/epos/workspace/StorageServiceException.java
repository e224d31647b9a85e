package epos.workspace;

/**
 * Thrown when the workspace cannot store, load or remove entities, or a listener vetoes it.
 */
public class StorageServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 */
	public StorageServiceException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with a message and its cause.
	 */
	public StorageServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
