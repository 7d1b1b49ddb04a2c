/*
 * Wraps a LINA event as an informational action, storing the original event and the public
 * INFO_EVENT name.
 */
package com.cisco.ngfw.cd.messages;

import com.cisco.ngfw.messages.MessageType;

public class InfoEvent extends LinaEventAction {

    public static final String INFO_EVENT = "INFO_EVENT";

    public InfoEvent(MessageType originalLinaEvent) {
        setOriginalLinaEvent(originalLinaEvent);
        setName(INFO_EVENT);
    }
}
