package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.enums.IntrusionInspectionMode;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Row data for a Snort 3 intrusion policy: its name, the name slug of its base policy, the
 * comma-joined uuids of the syslog servers its alerts go to, and the inspection mode (1 for
 * prevention, 0 for detection).
 */
public class IntrusionPolicySnort3EOData implements SqliteObjectData {
    private String name;
    private String nameSlug;
    private String syslogAlertConfig;
    private int mode = IntrusionInspectionMode.PREVENTION.getMode();

    @JsonCreator
    public IntrusionPolicySnort3EOData(@JsonProperty("name") String name,
                                       @JsonProperty("nameSlug") String nameSlug,
                                       @JsonProperty("syslogAlertConfig") String syslogAlertConfig,
                                       @JsonProperty("inspectionMode") IntrusionInspectionMode inspectionMode) {
        this.name = name;
        this.nameSlug = nameSlug;
        this.syslogAlertConfig = syslogAlertConfig;
        if (inspectionMode != null) {
            this.mode = inspectionMode.getMode();
        }
    }

    public String getName() {
        return name;
    }

    public String getNameSlug() {
        return nameSlug;
    }

    public String getSyslogAlertConfig() {
        return syslogAlertConfig;
    }

    public int getMode() {
        return mode;
    }
}
