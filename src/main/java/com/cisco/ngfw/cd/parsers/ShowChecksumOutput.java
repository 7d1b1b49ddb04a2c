/*
 * Adds one parsed value to what ParseOutput carries; the checksum stays null until set.
 */
package com.cisco.ngfw.cd.parsers;

/**
 * Result of "show checksum": the configuration's Cryptochecksum.
 */
public class ShowChecksumOutput extends ParseOutput {
    private String checksum;

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
