/*
 * Links one entity diff, such as an EntityCreate, EntityUpdate or EntityDelete, to an audit event
 * by its id, as a managed entity. The diff constructor leaves the event id null, so callers set it
 * afterwards with its setter.
 */
package com.cisco.ngfw.onbox.models.audit.entitychanges;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.diff.BaseEntityDiff;

public class AuditEntityChange extends ManagementEntity {

    private String auditEventId;
    private BaseEntityDiff entityDiff;

    public AuditEntityChange() {

    }

    public AuditEntityChange(BaseEntityDiff diff) {
        this.entityDiff = diff;
    }

    public String getAuditEventId() {
        return auditEventId;
    }

    public void setAuditEventId(String auditEventId) {
        this.auditEventId = auditEventId;
    }

    public BaseEntityDiff getEntityDiff() {
        return entityDiff;
    }

    public void setEntityDiff(BaseEntityDiff entityDiff) {
        this.entityDiff = entityDiff;
    }
}
