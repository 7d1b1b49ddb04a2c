/*
 * Carries the MessageData text for the manager-was-not-initialized template inside an
 * ApplicationException, the same wrapping most NGFWApplicationException subclasses here use.
 */
package com.cisco.ngfw.onbox.exceptions;

import static com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames.VAL_SMART_AGENT_MANAGER_WAS_NOT_INITIALIZED;

public class SmartAgentManagerUninitializedException extends NGFWApplicationException {

    public SmartAgentManagerUninitializedException() {
        super(new ApplicationException(new MessageData(VAL_SMART_AGENT_MANAGER_WAS_NOT_INITIALIZED).getMessage()));
    }
}
