/*
 * The flag is a Boolean defaulting to FALSE, so isSync returns false unless set, and null if it is
 * set to null.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.models.OperationalEntity;

/**
 * A request to synchronize the licenses of a registered device with the licensing service; it is
 * only created, never stored.
 */
public class SmartAgentSyncRequest extends OperationalEntity {

    private Boolean sync = Boolean.FALSE;

    public Boolean isSync() {
        return sync;
    }

    public void setSync(Boolean sync) {
        this.sync = sync;
    }
}
