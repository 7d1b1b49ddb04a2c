/*
 * Upload-status record whose uuid getter always returns null.
 */
package com.cisco.ngfw.onbox.models;

public class VDBFileUpload extends DBFileUploadStatus {

    @Override
    public String getUuid() {
        return null;
    }
}
