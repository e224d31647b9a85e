/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin.registry;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A point that extensions plug into.
 */
public class ExtensionPoint {

	private final Collection<Extension> extensions = new ArrayList<Extension>();

	/**
	 * Returns the extensions of this point.
	 */
	public Collection<Extension> getAvailableExtensions() {
		return extensions;
	}
}
