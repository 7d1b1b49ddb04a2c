/*
 * Groups the checked exceptions for job operations as static nested classes, so callers must
 * declare or catch them. Each takes a message and a cause; only JobCreateException also accepts a
 * message alone.
 */
package com.cisco.ngfw.onbox.exceptions;

public class JobExceptions {
    public static class JobCreateException extends Exception {
        public JobCreateException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * With no cause passed, getCause() on this exception returns null.
         */
        public JobCreateException(String message) {
            super(message);
        }
    }

    public static class JobAlreadyExistsException extends Exception {
        public JobAlreadyExistsException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class JobNotFoundException extends Exception {
        public JobNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class JobUpdateException extends Exception {
        public JobUpdateException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class JobInProgressException extends Exception {
        public JobInProgressException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
