package epos.workspace;

/**
 * Thrown when an entity is stored from a stale copy: another copy was stored first.
 */
public class VersionException extends Exception {

	private static final long serialVersionUID = 1L;
}
