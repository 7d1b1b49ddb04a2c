/*
 * Declares the download and update operations, each returning a message paired with a job history
 * status.
 */
package com.cisco.ngfw.onbox.lsp.service;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Map;

/**
 * Download and update LSP rules
 */
public interface LspUpdateHandler {
    Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeDownload();
    Map.Entry<String, JobHistoryEntity.JobHistoryStatus> executeUpdate(boolean forceUpdate, String jobHistoryUuid, String fileNameToInstall);
}
