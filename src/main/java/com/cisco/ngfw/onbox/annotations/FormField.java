package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retained at runtime so the flag can be read by reflection on the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface FormField {

	/**
	 * field is required
	 * 
	 * @return true if field is required
	 */
	boolean required() default false;

	/**
	 * name of the class the field is described as in place of its own type; empty for its own
	 *
	 * @return the class name, or empty
	 */
	String overrideClassName() default "";
}
