/*
 * Reports that the smart agent is not ready, wrapping the MessageData text for that template in an
 * ApplicationException.
 */
package com.cisco.ngfw.onbox.exceptions;

import static com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames.SMART_AGENT_NOT_READY;

public class SmartAgentNotReadyException extends NGFWApplicationException{
    public SmartAgentNotReadyException() {
        super(new ApplicationException(new MessageData(SMART_AGENT_NOT_READY).getMessage()));
    }
}
