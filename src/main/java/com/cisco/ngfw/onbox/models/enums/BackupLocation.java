/*
 * Each constant's folder is passed once through Util.relocate while the enum loads, and getLabel
 * returns that result rather than the literal.
 */
package com.cisco.ngfw.onbox.models.enums;

import com.cisco.ngfw.utils.Util;

/**
 * Where a backup archive is written: the label is the folder on the device.
 */
public enum BackupLocation {
    DEFAULT("/ngfw/backup"),
    SDCARD("/mnt/disk3/backup");

    private final String label;

    BackupLocation(String label) {
        this.label = Util.relocate(label);
    }

    public String getLabel() {
        return label;
    }
}
