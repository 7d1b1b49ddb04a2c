/*
 * Snapshot of one predefined file policy constant for the Perl call. The constructor copies the
 * name, uuid and description from the constant, and no setter can change them afterwards.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access;

import com.cisco.ngfw.onbox.backend.pjb.models.PerlObjectData;
import com.cisco.ngfw.onbox.models.enums.CannedFilePolicy;

/**
 * One predefined file policy as the Perl function that creates them takes it: name, uuid and
 * description.
 */
public class CannedFilePolicyData implements PerlObjectData {

    private String name;
    private String uuid;
    private String description;

    /**
     * Reads all three values once, so later reads return what the constant gave at construction.
     */
    public CannedFilePolicyData(CannedFilePolicy cannedFilePolicy) {
        this.name = cannedFilePolicy.getName();
        this.uuid = cannedFilePolicy.getUuid();
        this.description = cannedFilePolicy.getDescription();
    }

    public String getName() {
        return name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDescription() {
        return description;
    }
}
