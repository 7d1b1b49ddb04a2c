package com.cisco.ngfw.onbox.backend.mappers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * TraceMappers provides a way to encapsulate multiple trace mappers in the
 * error mappers within which TraceMapper contains information of the template
 * name and the qualified paths corresponding to the same.
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TraceMappers {
	/**
	 * Holds one TraceMapper for each trace name this error mapper serves.
	 */
	TraceMapper[] names();
}
