package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

/**
 * Exports the configuration (or a part of it) into a result of type T.
 *
 * @param <T> what the export produces, e.g. a file or a clipboard
 */
public interface Exporter<T> {

    /**
     * @param flag the export mode of the implementation: masked or decrypted secrets
     */
    T export(boolean flag) throws NGFWApplicationException;
}
