package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FormField;

/**
 * The DB file upload status model class for an SRU update.
 * This class extends the {@link DBFileUploadStatus} class.
 */
public class SRUFileUpload extends DBFileUploadStatus {

    /**
     * A flag indicating if update will only be uploaded.
     */
    @FormField
    private Boolean uploadOnly = false;

    /**
     * A flag indicating if downgrades are allowed while upgrading the SRU using this file.
     */
    @FormField
    private Boolean allowDowngrade = false;

    /**
     * Gets the SRU file upload status UUID.
     * For file uploads, UUID is not used, so this method returns {@code null}.
     *
     * @return {@code null}
     */
    @Override
    public String getUuid() {
        // Always returns null, whatever the superclass holds, so callers must not depend on a UUID
        // for upload status objects.
        return null;
    }

    /**
     * Returns whether the SRU update will only be uploaded.
     */
    public Boolean getUploadOnly() {
        return uploadOnly;
    }

    /**
     * Sets if the SRU update will only be uploaded.
     */
    public void setUploadOnly(Boolean uploadOnly) {
        this.uploadOnly = uploadOnly;
    }

    /**
     * Returns whether downgrades are allowed while upgrading the SRU using this file.
     */
    public Boolean getAllowDowngrade() {
        return allowDowngrade;
    }

    /**
     * Sets if downgrades are allowed while installing an SRU.
     */
    public void setAllowDowngrade(Boolean allowDowngrade) {
        this.allowDowngrade = allowDowngrade;
    }
}
