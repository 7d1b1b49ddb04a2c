/*
 * Audit event payload holding one HA action string, given to the constructor or set later; the
 * no-argument form leaves it null.
 */
package com.cisco.ngfw.onbox.models.audit.eventdata;

public class AuditHAActionData extends AuditBaseEventData
{
    private String haAction;

    public AuditHAActionData(String action)
    {
        this.haAction = action;
    }

    public AuditHAActionData() {
    }

    public String getHaAction() {
        return haAction;
    }

    public void setHaAction(String haAction) {
        this.haAction = haAction;
    }
}
