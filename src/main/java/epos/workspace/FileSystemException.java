package epos.workspace;

/**
 * Thrown when an operation on the workspace file system fails.
 */
public class FileSystemException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message and its cause.
	 */
	public FileSystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
