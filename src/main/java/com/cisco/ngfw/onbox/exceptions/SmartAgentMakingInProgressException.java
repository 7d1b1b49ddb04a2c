/*
 * Application exception whose message is the MessageData text for the
 * smart-agent-making-already-in-progress template, wrapped in an ApplicationException.
 */
package com.cisco.ngfw.onbox.exceptions;

import static com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames.SMART_AGENT_MAKING_ALREADY_IN_PROGRESS;

public class SmartAgentMakingInProgressException extends NGFWApplicationException {
    public SmartAgentMakingInProgressException() {
        super(new ApplicationException(new MessageData(SMART_AGENT_MAKING_ALREADY_IN_PROGRESS).getMessage()));
    }
}
