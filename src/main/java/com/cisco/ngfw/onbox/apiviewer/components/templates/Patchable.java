package com.cisco.ngfw.onbox.apiviewer.components.templates;

/**
 * Patchable.java - Implemented by class types that have unique patching rules.
 *
 */
public interface Patchable<T> {

    /**
     * Returns the result of patching the caller with the parameter.
     *
     * @param patched The Patchable being applied to this.
     * @return Patched Patchable.
     */
    T patch(T patched);
}
