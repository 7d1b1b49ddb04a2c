/*
 * Immediate job execution whose fixed name is "Sync Directory Configuration" and whose history
 * entity is JobHistoryDirectoryUserImport.
 */
package com.cisco.ngfw.onbox.models;

public class DirectoryUserImportImmediate extends JobExecutionImmediate<JobHistoryDirectoryUserImport> {

    public DirectoryUserImportImmediate() {
    }

    public String getJobName() {
        return "Sync Directory Configuration";
    }

    public Class<JobHistoryDirectoryUserImport> getJobHistoryEntityClass() {
        return JobHistoryDirectoryUserImport.class;
    }

}
