/*
 * Unchecked ApiViewerException subtype that carries only a message and adds no state.
 */
package com.cisco.ngfw.onbox.apiviewer.exceptions;

public class GenerateModelSchemaFailureException extends ApiViewerException {
    public GenerateModelSchemaFailureException(String message) {
        super(message);
    }
}
