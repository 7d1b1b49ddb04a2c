package com.cisco.ngfw.cd.Exceptions;

/**
 * Exception for Show command parsers
 *
 */
public class ShowParserException extends Exception {

    /**
     * Carries only a message describing why the show output could not be parsed.
     */
    public ShowParserException(String message) {
        super(message);
    }
}
