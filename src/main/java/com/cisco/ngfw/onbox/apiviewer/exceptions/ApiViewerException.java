/*
 * Unchecked base exception for the viewer; subclasses pass only a message up.
 */
package com.cisco.ngfw.onbox.apiviewer.exceptions;

public class ApiViewerException extends RuntimeException {
    public ApiViewerException(String message) {
        super(message);
    }
}
