/*
 * Runtime type annotation, inherited by subclasses, whose ifAbstractedIncludeFields string array
 * has no default, so every use must set it.
 */
package com.cisco.ngfw.onbox.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Representation {

    String[] ifAbstractedIncludeFields();
}
