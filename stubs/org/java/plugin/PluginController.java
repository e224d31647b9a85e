/*
 * Stand-in for the host application's plugin framework, which no registry serves. It plays the
 * host's part only: it learns plugins, extension points and extensions from the
 * {@link org.java.plugin.extension.annotations.Extension} annotations of the classes it is given.
 */
package org.java.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.java.plugin.extension.AllPluginsClassLoader;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;

/**
 * Finds and activates plugins.
 */
public class PluginController {

	/** Plugins by id */
	private final Map<String, PluginDescriptor> plugins = new LinkedHashMap<String, PluginDescriptor>();

	/**
	 * Registers the extensions that the given classes declare. An annotation "Plugin@Point"
	 * adds an extension with the parameter "class" (the class's name) and the annotation's own
	 * parameters to the point "Point" of the plugin "Plugin", which declares it.
	 */
	public PluginController(Class<?>... classes) {
		for (Class<?> c : classes) {
			org.java.plugin.extension.annotations.Extension a = c.getAnnotation(org.java.plugin.extension.annotations.Extension.class);
			if (a == null)
				continue;
			String[] ids = a.value().split("@");
			PluginDescriptor plugin = plugins.get(ids[0]);
			if (plugin == null) {
				plugin = new PluginDescriptor(ids[0]);
				plugins.put(ids[0], plugin);
			}
			Map<String, String> parameters = new LinkedHashMap<String, String>();
			parameters.put("class", c.getName());
			for (org.java.plugin.extension.annotations.Parameter p : a.parameter())
				parameters.put(p.id(), p.value());
			plugin.getExtensionPoint(ids[1]).getAvailableExtensions().add(new Extension(plugin, parameters));
		}
	}

	/**
	 * Returns the descriptor of the plugin with the given id.
	 */
	public PluginDescriptor getPlugin(String id) throws PluginLifecycleException {
		PluginDescriptor plugin = plugins.get(id);
		if (plugin == null)
			throw new PluginLifecycleException("Unknown plugin " + id);
		return plugin;
	}

	/**
	 * Activates the plugin with the given id. Its classes lie on the class path already, so
	 * only an unknown plugin fails.
	 */
	public void activatePlugin(String id) throws PluginLifecycleException {
		getPlugin(id);
	}

	/**
	 * Returns the class loader of the given plugin. All plugins share the application's classes.
	 */
	public ClassLoader getPluginClassLoader(PluginDescriptor descriptor) {
		return AllPluginsClassLoader.getInstance();
	}
}
