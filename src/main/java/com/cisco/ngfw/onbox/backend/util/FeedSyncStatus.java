package com.cisco.ngfw.onbox.backend.util;

/**
 * Represents the state of security intelligence feeds (aka categories) synchronization with snort.
 *
 */
public enum FeedSyncStatus {

    /**
     * Represents the situation when the data  updated and synchronized to snort in full extent.
     */
    SYNC_SUCCESSFUL,

    /**
     * Represents the situation when the data has been updated but not synchronized to snort at least fully. It could
     * be in case that update of application detectors failed, but data propagated to denylist and/or alloweddomain
     * files.
     */
    SYNC_FAILED,

    /**
     * Represents the situation when synchronization is in progress at the moment.
     */
    SYNC_IN_PROGRESS,

    /**
     * Represents the situation when synchronization already in progress and new one skipped.
     */
    SYNC_SKIPPED
}
