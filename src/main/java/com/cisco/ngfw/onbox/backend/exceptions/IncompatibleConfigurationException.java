package com.cisco.ngfw.onbox.backend.exceptions;

/**
 * Represents a general compatibility problem, typically a version mismatch between two
 * entities.
 */
public class IncompatibleConfigurationException extends Exception {
}
