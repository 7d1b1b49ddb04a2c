package com.cisco.ngfw.onbox.models.filepolicy;

import org.hibernate.validator.constraints.Range;

/**
 * List of SHAs marked as clean.
 */
public class CleanList extends SHAList {
    /**
     * Number of clean list hashes
     */
    @Range(min = 0, max = 10000, message = "VAL.invalidRange")
    private int cleanListHashCount;

    /**
     * Validation limits the count to 0 through 10000; the setter itself does not check.
     */
    public int getCleanListHashCount() {
        return cleanListHashCount;
    }

    public void setCleanListHashCount(int cleanListHashCount) {
        this.cleanListHashCount = cleanListHashCount;
    }
}
