/*
 * Audit event payload recording the status of a custom feed update along with an error message.
 * Both fields are filled by the constructor or the setters and read back through the getters.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

public class AuditCustomFeedUpdateData extends AuditBaseEventData {

    private AuditProcessStatus status;
    private String errorMessage;

    public AuditCustomFeedUpdateData(AuditProcessStatus status, String errorMessage) {
        this.status = status;
        this.errorMessage = errorMessage;
    }

    /**
     * The no-argument form leaves both the status and the error message null.
     */
    public AuditCustomFeedUpdateData() {
    }

    public void setStatus(AuditProcessStatus status) {
        this.status = status;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public AuditProcessStatus getStatus() {
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
