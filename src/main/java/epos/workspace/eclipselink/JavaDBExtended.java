package epos.workspace.eclipselink;

import org.eclipse.persistence.platform.database.JavaDBPlatform;

/**
 * The database platform for Derby (JavaDB) that the workspace configurations name.
 */
public class JavaDBExtended extends JavaDBPlatform {

	private static final long serialVersionUID = 1L;
}
