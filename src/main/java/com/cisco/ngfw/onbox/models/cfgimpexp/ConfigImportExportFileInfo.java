/*
 * Operational entity describing one import/export file by its name, its last-modified time kept as
 * text, and its size in bytes; all three start null.
 */
package com.cisco.ngfw.onbox.models.cfgimpexp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import javax.validation.constraints.Pattern;

/**
 * Entity class to hold information for any file of import/export.
 *
 */
@SuppressWarnings("unused")
public class ConfigImportExportFileInfo extends OperationalEntity {
    /**
     * Both string fields carry the same no-semicolon pattern and the NgfwSafeHtml check with an
     * empty whitelist; a null value passes the pattern check.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String diskFileName = null;  // disk file name.
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String dateModified = null;
    /**
     * Boxed Long, so an unknown size can stay null instead of reading as 0.
     */
    private Long sizeBytes = null;  // file size in bytes.

    public String getDiskFileName() {
        return diskFileName;
    }

    public void setDiskFileName(String diskFileName) {
        this.diskFileName = diskFileName;
    }

    public String getDateModified() {
        return dateModified;
    }

    public void setDateModified(String dateModified) {
        this.dateModified = dateModified;
    }

    public Long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(Long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }
}
