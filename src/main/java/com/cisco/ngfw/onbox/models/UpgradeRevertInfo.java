/*
 * Holds a revert version, the space used by the revert as an int, and a timestamp kept as a
 * string. It has plain getters and setters and no validation.
 */
package com.cisco.ngfw.onbox.models;

public class UpgradeRevertInfo extends OperationalEntity {
    private String revertVersion;

    /**
     * A primitive, so it reads 0 rather than null when never set.
     */
    private int spaceUsedByRevert;

    private String timestamp;

    public String getRevertVersion() {
        return revertVersion;
    }

    public int getSpaceUsedByRevert() {
        return spaceUsedByRevert;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setRevertVersion(String revertVersion) {
        this.revertVersion = revertVersion;
    }

    public void setSpaceUsedByRevert(int spaceUsedByRevert) {
        this.spaceUsedByRevert = spaceUsedByRevert;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
