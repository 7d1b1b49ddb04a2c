package com.cisco.ngfw.onbox.models.filepolicy;

import org.hibernate.validator.constraints.Range;

/**
 * List of custom detection SHAs.
 */
public class CustomDetectionList extends SHAList {
    /**
     * Number of hashes in the detection list
     */
    @Range(min = 0, max = 10000, message = "VAL.invalidRange")
    private int detectionListHashCount;

    /**
     * Validation limits the count to 0 through 10000; the setter itself does not check.
     */
    public int getDetectionListHashCount() {
        return detectionListHashCount;
    }

    public void setDetectionListHashCount(int detectionListHashCount) {
        this.detectionListHashCount = detectionListHashCount;
    }
}
