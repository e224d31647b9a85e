/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin.extension;

/**
 * A class loader that reaches the classes of every plugin. In this stand-in all plugins lie on
 * the application's class path.
 */
public class AllPluginsClassLoader extends ClassLoader {

	private static final AllPluginsClassLoader INSTANCE = new AllPluginsClassLoader();

	private AllPluginsClassLoader() {
		super(AllPluginsClassLoader.class.getClassLoader());
	}

	/**
	 * Returns the one instance.
	 */
	public static AllPluginsClassLoader getInstance() {
		return INSTANCE;
	}
}
