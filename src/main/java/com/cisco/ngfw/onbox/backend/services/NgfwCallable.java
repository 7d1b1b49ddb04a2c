package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

/**
 * A Callable-like type whose call may throw the checked NGFWApplicationException.
 */
public interface NgfwCallable<V> {
    /**
     * Computes a result, or throws an NGFWApplicationException if unable to do so.
     *
     * @return computed result
     * @throws NGFWApplicationException if unable to compute a result
     */
    V call() throws NGFWApplicationException;
}
