package com.cisco.ngfw.onbox.backend.repositories.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the follow-up method requires a read lock on the
 * object to be returned
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ReadLock {
    /**
     * Lock wait limit, with no default, so each annotated method must state it. The unit is not
     * fixed here.
     */
    long timeout();
}
