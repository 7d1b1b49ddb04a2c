/*
 * Names a state-machine trigger by an EnumeratedTrigger value. Because equals and hashCode are not
 * overridden, two triggers with the same name are distinct, unequal objects.
 */
package com.cisco.ngfw.configdispatcher.triggers;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;

public class FsmTrigger {

    public EnumeratedTrigger getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(EnumeratedTrigger triggerName) {
        this.triggerName = triggerName;
    }

    private EnumeratedTrigger triggerName;

    public FsmTrigger(EnumeratedTrigger triggerName) {
        this.triggerName = triggerName;
    }

    @Override
    public String toString() {
        return (triggerName.name());
    }
}
