/*
 * Base for actions derived from a LINA event: itself a MessageType, it keeps a reference to the
 * event that caused it, which the subclasses set in their constructors.
 */
package com.cisco.ngfw.cd.messages;

import com.cisco.ngfw.messages.MessageType;

public class LinaEventAction extends MessageType {
    protected MessageType originalLinaEvent;
    public MessageType getOriginalLinaEvent() {
        return originalLinaEvent;
    }

    public void setOriginalLinaEvent(MessageType originalLinaEvent) {
        this.originalLinaEvent = originalLinaEvent;
    }
}
