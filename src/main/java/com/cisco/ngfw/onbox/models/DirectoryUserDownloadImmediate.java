/*
 * Immediate job execution for user and group download, with a fixed display name and
 * JobHistoryDirectoryUserDownload as its history entity.
 */
package com.cisco.ngfw.onbox.models;

public class DirectoryUserDownloadImmediate extends JobExecutionImmediate<JobHistoryDirectoryUserDownload> {

    public DirectoryUserDownloadImmediate() {
    }

    public String getJobName() {
        return "User/Group download from Realm";
    }

    public Class<JobHistoryDirectoryUserDownload> getJobHistoryEntityClass() {
        return JobHistoryDirectoryUserDownload.class;
    }
}
