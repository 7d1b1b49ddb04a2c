package com.cisco.ngfw.cd.Exceptions;

/**
 * When there is a task Execution error - this is when the executor determines that a task execution failed
 *
 */

public class TaskException extends Exception {

    /**
     * Carries only a message; raised when the executor judges a task run as failed.
     */
    public TaskException(String message) {
        super(message);
    }
}
