/*
 * Adds a SHA-512 checksum to file upload status. The pattern requires exactly 128 hexadecimal
 * characters, in upper or lower case.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public abstract class DBFileUploadStatus extends FileUploadStatus {

    @Pattern(regexp = "^[a-fA-F0-9]{128}$", message = "VAL.invalidSHA512Checksum")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String checkSum = "";

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }
}
