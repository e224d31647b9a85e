/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin.registry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a plugin and its extension points.
 */
public class PluginDescriptor {

	private final String id;

	private final Map<String, ExtensionPoint> points = new LinkedHashMap<String, ExtensionPoint>();

	/**
	 * Creates the descriptor of the plugin with the given id.
	 */
	public PluginDescriptor(String id) {
		this.id = id;
	}

	/**
	 * Returns the plugin's id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns the extension point of the given name; a point that no extension uses is empty.
	 */
	public ExtensionPoint getExtensionPoint(String name) {
		ExtensionPoint point = points.get(name);
		if (point == null) {
			point = new ExtensionPoint();
			points.put(name, point);
		}
		return point;
	}
}
