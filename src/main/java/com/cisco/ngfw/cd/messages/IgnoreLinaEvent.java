/*
 * Marks a LINA event as one to be ignored, keeping the original event and tagging itself with the
 * private name IGNORE_LINA_EVENT.
 */
package com.cisco.ngfw.cd.messages;

import com.cisco.ngfw.messages.MessageType;

public class IgnoreLinaEvent extends LinaEventAction {
    private static final String IGNORE_LINA_EVENT = "IGNORE_LINA_EVENT";

    public IgnoreLinaEvent(MessageType originalLinaEvent) {
        setOriginalLinaEvent(originalLinaEvent);
        setName(IGNORE_LINA_EVENT);
    }
}
