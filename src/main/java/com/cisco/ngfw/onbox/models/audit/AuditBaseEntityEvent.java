package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.cisco.ngfw.utils.SqliteBackedList;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Audit event that will be used for all kind of auditEvents which are related to
 * an entity object.
 */

@JsonIgnoreProperties({"version", "entityChanges"})
public abstract class AuditBaseEntityEvent<T extends AuditBaseEventData> extends AuditEvent<T> {

    /**
     * Entity which the changes will be tracked against.
     */
    private String entityId;

    /**
     * Name of the entity, when the audit log was created.
     * Should be used when there is a possibility, that the entity
     * may have been deleted. So we can use
     * this name to track the entity easily.
     */
    private String entityName;

    /**
     * Entity type: e.g, AccessPolicy,NetworkObject etc.
     */
    private String entityType;

    /**
     * A list that will be filled with different changes of
     * the updated entity.
     */
    private List<AuditEntityChange> entityChanges = new ArrayList<>();

    /**
     * A file backed list that will hold the changes on the disk, rather
     * than memory.
     */
    private SqliteBackedList<AuditEntityChange> sqliteBackedChanges;

    // The timestamp is set to the current UTC time by the parent constructor.
    AuditBaseEntityEvent(String sourceIp, String userName, String entityType, String entityId,
                   String entityName, T eventData) {
        super(sourceIp, userName, eventData);
        this.entityType = entityType;
        this.entityId = entityId;
        this.entityName = entityName; 
    }

    // Takes an explicit timestamp in UTC milliseconds instead of the current time.
    AuditBaseEntityEvent(String sourceIp, String userName, long timeStamp, String entityType,
    						   String entityId, String entityName, T eventData) {
	   super(sourceIp, userName, timeStamp, eventData);
	   this.entityType = entityType;
	   this.entityId = entityId;
	   this.entityName = entityName;
    }
    
    // No-argument constructor for deserialization; every field stays null and entityChanges stays
    // an empty list.
    public AuditBaseEntityEvent() {
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    // Not serialized, since entityChanges is listed in the class's JsonIgnoreProperties.
    public List<AuditEntityChange> getEntityChanges() {
        return entityChanges;
    }

    // Replaces the list rather than copying it; a null argument leaves the getter returning null.
    public void setEntityChanges(List<AuditEntityChange> entityChanges) {
        this.entityChanges = entityChanges;
    }

    // Null until set; it is held apart from entityChanges, and neither is filled from the other
    // here.
    public SqliteBackedList<AuditEntityChange> getSqliteBackedChanges() {
        return sqliteBackedChanges;
    }

    public void setSqliteBackedChanges(SqliteBackedList<AuditEntityChange> sqliteBackedChanges) {
        this.sqliteBackedChanges = sqliteBackedChanges;
    }
}
