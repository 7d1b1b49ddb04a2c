/*
 * Unchecked ApiViewerException subtype that carries only a message and adds no state.
 */
package com.cisco.ngfw.onbox.apiviewer.exceptions;

public class ContextLoaderListenerFailureException extends ApiViewerException {
    public ContextLoaderListenerFailureException(String message) {
        super(message);
    }
}
