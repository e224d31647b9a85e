/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin.extension.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a class as an extension of the point written "Plugin@Point".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Extension {

	/** The extension point, written "Plugin@Point" */
	String value();

	/** The extension's parameters */
	Parameter[] parameter() default {};
}
