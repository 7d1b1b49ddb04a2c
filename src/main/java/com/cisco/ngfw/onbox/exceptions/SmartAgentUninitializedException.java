/*
 * An unchecked IllegalStateException whose message is the resolved smart-agent-uninitialized
 * template; unlike the manager variant, it wraps no ApplicationException.
 */
package com.cisco.ngfw.onbox.exceptions;

import static com.cisco.ngfw.onbox.exceptions.messages.SmartLicensingMessageTemplateNames.VAL_SMART_AGENT_UNINITIALIZED;

public class SmartAgentUninitializedException extends IllegalStateException {

    public SmartAgentUninitializedException() {
        super(new MessageData(VAL_SMART_AGENT_UNINITIALIZED).getMessage());
    }
}
