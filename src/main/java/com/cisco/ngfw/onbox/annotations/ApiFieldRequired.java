/*
 * Runtime-visible field marker saying whether a field is required, with the flag defaulting to
 * true.
 */
package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * API field required validation annotation.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ApiFieldRequired
{
    boolean value() default true;
}
