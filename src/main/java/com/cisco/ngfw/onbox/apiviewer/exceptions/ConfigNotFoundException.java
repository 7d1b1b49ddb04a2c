/*
 * Unchecked ApiViewerException subtype that carries only a message and adds no state.
 */
package com.cisco.ngfw.onbox.apiviewer.exceptions;

public class ConfigNotFoundException extends ApiViewerException {
    public ConfigNotFoundException(String message) {
        super(message);
    }
}
