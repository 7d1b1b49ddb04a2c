/*
 * Holds one feed's entry from the converted download-status output, filled by Gson through
 * reflection. Only status and description are set by the package-private constructor, and no field
 * has a setter.
 */
package com.cisco.ngfw.onbox.backend.util;

import com.google.gson.annotations.SerializedName;

public final class FeedDownloadStatus {
    /**
     * Maps the snake_case key in the status output to this camelCase field.
     */
    @SerializedName("failure_time")
    private long failureTime;
    private String type;
    private final DownloadStatus status;
    private String name;
    private final String description;
    private String timestamp;

    FeedDownloadStatus(DownloadStatus status, String description) {
        this.status = status;
        this.description = description;
    }

    public long getFailureTime() {
        return failureTime;
    }

    public String getType() {
        return type;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Gson matches these constants by name; a status string that matches no constant becomes null.
     */
    public enum DownloadStatus {
        DOWNLOAD_FAILED, DOWNLOAD_IN_PROGRESS, DOWNLOAD_SUCCESSFUL
    }
}
