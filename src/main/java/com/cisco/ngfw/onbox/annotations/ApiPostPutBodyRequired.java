package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that marks the call  POST/PUT as requiring a request body to make the call.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiPostPutBodyRequired
{
    /**
     * Applies at type level; defaults to true, so the bare annotation marks the body as required.
     */
    boolean value() default true;
}
