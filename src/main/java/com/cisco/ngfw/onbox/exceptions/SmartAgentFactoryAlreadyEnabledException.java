/*
 * An unchecked IllegalStateException, so callers need not declare it; its message is the resolved
 * smart-agent-already-enabled template, with no wrapped ApplicationException.
 */
package com.cisco.ngfw.onbox.exceptions;

import static com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames.GENERAL_SMART_LICENSE_SMART_AGENT_ALREADY_ENABLED;

public class SmartAgentFactoryAlreadyEnabledException extends IllegalStateException {
    public SmartAgentFactoryAlreadyEnabledException() {
        super(new MessageData(GENERAL_SMART_LICENSE_SMART_AGENT_ALREADY_ENABLED).getMessage());
    }
}
