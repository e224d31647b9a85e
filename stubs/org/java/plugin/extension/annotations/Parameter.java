/*
 * Stand-in for the host application's plugin framework, which no registry serves.
 */
package org.java.plugin.extension.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A parameter of an {@link Extension}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Parameter {

	/** The parameter's id */
	String id();

	/** The parameter's value */
	String value();
}
