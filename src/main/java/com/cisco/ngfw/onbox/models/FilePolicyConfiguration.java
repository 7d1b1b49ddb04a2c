package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

/**
 * System provided file policy which will hold all default configurations
 */
public class FilePolicyConfiguration extends ConfigEntity {

    /**
     * Same naming rule as rules: inner spaces allowed, no leading or trailing space.
     */
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name = "NGFW-File-Policy-Configurations";

    private Boolean isSystemDefined = false;

    /**
     * File policy will only inspect first 1460 bytes.
     */
    @Range(max = 4294967295L, message = "VAL.invalidRange")
    private long bytesToBeInspected = 1460L;
    /**
     * File policy will allow the file if timed out after 2 seconds.
     */
    @Range(max = 30, message = "VAL.invalidRange")
    private Integer allowFileTimeout = 2;
    /**
     * File policy will disable SHA256 for file above 10 mb size.
     */
    @Range(max = 4294967295L, message = "VAL.invalidRange")
    private long disableSha256ForLargerFiles = 10 * 1024 * 1024L;
    /**
     * File policy will only use advance file inspection for file above 6 KB.
     */
    @Range(max = 10 * 1024 * 1024L, message = "VAL.invalidRange")
    private long minFileSizeAdvancedFileInspection = 6 * 1024L;
    /**
     * File policy will use advance file inspection for file less than 1 MB.
     */
    @Range(max = 10 * 1024 * 1024L, message = "VAL.invalidRange")
    private long maxFileSizeAdvancedFileInspection = 1 * 1024 * 1024L;

    @Override
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accessor names drop the "is" prefix, so the bean property is systemDefined and not
     * isSystemDefined.
     */
    public Boolean getSystemDefined() {
        return isSystemDefined;
    }

    public void setSystemDefined(Boolean systemDefined) {
        isSystemDefined = systemDefined;
    }

    public long getBytesToBeInspected() {
        return bytesToBeInspected;
    }

    public void setBytesToBeInspected(long bytesToBeInspected) {
        this.bytesToBeInspected = bytesToBeInspected;
    }

    public Integer getAllowFileTimeout() {
        return allowFileTimeout;
    }

    public void setAllowFileTimeout(Integer allowFileTimeout) {
        this.allowFileTimeout = allowFileTimeout;
    }

    public long getDisableSha256ForLargerFiles() {
        return disableSha256ForLargerFiles;
    }

    public void setDisableSha256ForLargerFiles(long disableSha256ForLargerFiles) {
        this.disableSha256ForLargerFiles = disableSha256ForLargerFiles;
    }

    public long getMinFileSizeAdvancedFileInspection() {
        return minFileSizeAdvancedFileInspection;
    }

    public void setMinFileSizeAdvancedFileInspection(long minFileSizeAdvancedFileInspection) {
        this.minFileSizeAdvancedFileInspection = minFileSizeAdvancedFileInspection;
    }

    public long getMaxFileSizeAdvancedFileInspection() {
        return maxFileSizeAdvancedFileInspection;
    }

    public void setMaxFileSizeAdvancedFileInspection(long maxFileSizeAdvancedFileInspection) {
        this.maxFileSizeAdvancedFileInspection = maxFileSizeAdvancedFileInspection;
    }
}
