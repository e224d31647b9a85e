/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin;

/**
 * Thrown when a plugin cannot be found or activated.
 */
public class PluginLifecycleException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a message.
	 */
	public PluginLifecycleException(String message) {
		super(message);
	}
}
