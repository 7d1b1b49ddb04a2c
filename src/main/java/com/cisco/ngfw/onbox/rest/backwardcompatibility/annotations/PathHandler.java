/*
 * Marks a handler class with the URL paths it serves; the annotation is kept at runtime for the
 * factory's reflection lookup and is inherited by subclasses.
 */
package com.cisco.ngfw.onbox.rest.backwardcompatibility.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface PathHandler {
    // Defaults to no paths, so an annotated class that lists none registers no path entry.
    String[] paths() default {};
}
