package com.cisco.ngfw.onbox.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that indicates which keys can be filtered in a HTTP GET request.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ApiHttpFilterKeys
{
    /**
     * Keys allowed as filters in a GET request; the empty default permits no filtering keys.
     */
    String[] value() default {};
}
