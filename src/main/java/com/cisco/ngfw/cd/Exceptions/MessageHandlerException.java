package com.cisco.ngfw.cd.Exceptions;

/**
 * A generic Error while MessageHandlers are doing their message Handling
 *
 */
public class MessageHandlerException extends Exception {

    /**
     * Carries only a message; the message handler failure has no cause attached.
     */
    public MessageHandlerException(String message) {
        super(message);
    }


}
