package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

/**
 * A Consumer-like type whose accept may throw the checked NGFWApplicationException.
 */
public interface NgfwConsumer<T> {
    /**
     * Performs this operation on the given argument.
     *
     * @param t the input argument
     * @throws NGFWApplicationException NGFW exception
     */
    void accept(T t) throws NGFWApplicationException;
}
