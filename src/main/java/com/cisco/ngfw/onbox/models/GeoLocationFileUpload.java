/*
 * Upload status for a geolocation file whose uuid is always null.
 */
package com.cisco.ngfw.onbox.models;

public class GeoLocationFileUpload extends DBFileUploadStatus {

    @Override
    public String getUuid() {
        return null;
    }
}
