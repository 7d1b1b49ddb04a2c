/*
 * Only a namespace for the Code enum; the private constructor keeps the outer class from being
 * instantiated.
 */
package com.cisco.ngfw.onbox.constants;

/**
 * Internal error codes that the REST layer returns beside the HTTP status, each with the key of
 * its message.
 */
public final class NGFWInternalError {

    private NGFWInternalError() {
    }

    /**
     * Each constant pairs a numeric code with a message key, both fixed at load time and read
     * through the getters.
     */
    public enum Code {
        /**
         * Requests are refused while a configuration file is being imported (1002 is the role
         * based access denial).
         */
        IMPORT_FROM_CONFIG_FILE_IN_PROGRESS(1003, "GENERAL.importFromConfigFileInProgress");

        /**
         * The number sent beside the HTTP status; 1003 for the only constant.
         */
        private final int code;
        private final String message;

        Code(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the message key, not resolved text; the caller looks it up to get the words
         * shown.
         */
        public String getMessage() {
            return message;
        }
    }
}
