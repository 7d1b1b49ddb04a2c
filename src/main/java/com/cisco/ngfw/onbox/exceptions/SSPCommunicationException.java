/*
 * Reports a failure talking to the SSP and keeps an HTTP status code next to the message. Each
 * constructor forwards its message data and any cause to ApplicationException, then records the
 * code, which getHttpErrorCode returns.
 */
package com.cisco.ngfw.onbox.exceptions;

import java.util.List;

/**
 * Class to throw an exception when there is an error communicating with the
 * SSP  
 * 
 */
public class SSPCommunicationException extends ApplicationException {

    /**
     * Set in every constructor after the superclass call and only read after that.
     */
    private int httpErrorCode;
    
    public SSPCommunicationException(final String messageKey, final int httpError, final String ... expressionVariables) {
        super(messageKey, expressionVariables);
        this.httpErrorCode = httpError;
    }

    public SSPCommunicationException(final String messageKey, final int httpError, final Throwable cause,
                               final String ... expressionVariables) {
        super(messageKey, cause, expressionVariables);
        this.httpErrorCode = httpError;
    }

    public SSPCommunicationException(final MessageData msg, final int httpError) {
        super(msg);
        this.httpErrorCode = httpError;
    }

    public SSPCommunicationException(final List<MessageData> mssgs, final int httpError) {
        super(mssgs);
        this.httpErrorCode = httpError;
    }

    public SSPCommunicationException(final MessageData msg, final int httpError, final Throwable cause) {
        super(msg, cause);
        this.httpErrorCode = httpError;
    }
    
    public SSPCommunicationException(final List<MessageData> mssgs, final int httpError, final Throwable cause) {
        super(mssgs, cause);
        this.httpErrorCode = httpError;
    }

    /**
     * Unlike the others, this passes a plain String with no expression variables to the superclass
     * constructor.
     */
    public SSPCommunicationException(final String msg, final int httpError) {
        super(msg);
        this.httpErrorCode = httpError;
    }
    
    public int getHttpErrorCode(){
        return this.httpErrorCode;
    }

}
