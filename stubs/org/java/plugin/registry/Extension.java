/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin.registry;

import java.net.URL;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.java.plugin.extension.AllPluginsClassLoader;

/**
 * An extension with its parameters.
 */
public class Extension {

	private final PluginDescriptor plugin;

	private final Map<String, String> parameters;

	/**
	 * Creates an extension that the given plugin declares.
	 */
	public Extension(PluginDescriptor plugin, Map<String, String> parameters) {
		this.plugin = plugin;
		this.parameters = parameters;
	}

	/**
	 * Returns the parameter with the given id, or null.
	 */
	public Parameter getParameter(String id) {
		String value = parameters.get(id);
		return value == null ? null : new Parameter(value);
	}

	/**
	 * Returns the parameter with the given id as the given type: an {@link Icon} is loaded from
	 * the resource that the parameter names, a String is the raw value.
	 */
	public Object get(String id, Class<?> type) {
		String value = parameters.get(id);
		if (value == null || !type.isAssignableFrom(ImageIcon.class))
			return value;
		URL url = AllPluginsClassLoader.getInstance().getResource(value);
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * Returns the plugin that declares this extension.
	 */
	public PluginDescriptor getDeclaringPluginDescriptor() {
		return plugin;
	}

	/**
	 * A parameter value.
	 */
	public static class Parameter {

		private final String value;

		Parameter(String value) {
			this.value = value;
		}

		/**
		 * Returns the value as written.
		 */
		public String rawValue() {
			return value;
		}
	}
}
