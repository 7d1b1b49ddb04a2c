/*
 * Base for alert config holders. It adds a free-form type string to the inherited name and uuid,
 * with no check on its value.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.dataHolders;

import com.cisco.ngfw.onbox.backend.pjb.models.objects.data.ObjectData;

/**
 * Base of the alert config data holders: an object with the alert config type ("Syslog", ...).
 */
public class AlertConfigData extends ObjectData {

    /**
     * Syslog facility written into an alert config.
     */
    public enum SyslogFacilityLevels {
        /**
         * The only facility the enum offers.
         */
        ALERT
    }

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
