/*
 * Mutable bean pairing an ImportStatus with a free-text failure reason, both null until set; each
 * field is set on its own, with no link between them.
 */
package com.cisco.ngfw.onbox.messaging.models.pubsub;

public class ConfigImportStatus {

    private ImportStatus importStatus;
    private String failureReason;

    public ConfigImportStatus() {
    }

    public ImportStatus getImportStatus() {
        return importStatus;
    }

    public void setImportStatus(ImportStatus importStatus) {
        this.importStatus = importStatus;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
