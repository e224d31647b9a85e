/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin.extension;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out the one instance of a service class.
 */
public class InstanceFactory {

	private static final InstanceFactory INSTANCE = new InstanceFactory();

	private final Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();

	/**
	 * Returns the one factory.
	 */
	public static InstanceFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the instance of the given class, created on first use by its public no-argument
	 * constructor.
	 */
	public synchronized Object get(Class<?> type) {
		Object instance = instances.get(type);
		if (instance == null) {
			try {
				instance = type.getConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("Unable to create " + type.getName(), e);
			}
			instances.put(type, instance);
		}
		return instance;
	}
}
