package com.cisco.ngfw.onbox.backend.exceptions;

/**
 * This exception is thrown when introspection returns with nothing at all.
 * This is quite possibly an unexpected failure.
 */
public class NotFoundIntrospectionException extends Exception {
}
