/*
 * Signals a failure while working with the database; every constructor only forwards its arguments
 * to ApplicationException, which stores the message keys, MessageData and causes.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.List;

/**
 * Class to throw an exception when there is an error interacting with the
 * database.
 */
public class DatabaseException extends ApplicationException {

    public DatabaseException(final String messageKey, final String ... expressionVariables) {
        super(messageKey, expressionVariables);
    }

    /**
     * The cause is handed on so the underlying exception stays in the chain.
     */
    public DatabaseException(final String messageKey, final Throwable cause,
                             final String ... expressionVariables) {
        super(messageKey, cause, expressionVariables);
    }
    
    public DatabaseException(final MessageData msg) {
        super(msg);
    }

    public DatabaseException(final List<MessageData> mssgs) {
        super(mssgs);
    }

    public DatabaseException(final MessageData msg, final Throwable cause) {
        super(msg, cause);
    }
    
    public DatabaseException(final List<MessageData> mssgs, final Throwable cause) {
        super(mssgs, cause);
    }
}
