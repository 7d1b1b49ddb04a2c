/*
 * Unchecked ApiViewerException subtype that carries only a message and adds no state.
 */
package com.cisco.ngfw.onbox.apiviewer.exceptions;

public class TemplateBuildFailureException extends ApiViewerException {
    public TemplateBuildFailureException(String message) {
        super(message);
    }
}
