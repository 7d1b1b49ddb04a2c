/*
 * Adds to the audit event the identity of the entity an action touched (class, type, id and name),
 * which the constructors set and only getters expose, plus a list of recorded changes. The two
 * constructors differ only in whether the timestamp is given or taken from the clock by the
 * superclass. The class is abstract and its typed constructors are package-private, so only
 * classes in this package can build it.
 */
package com.cisco.ngfw.onbox.models.audit;

import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.audit.entitychanges.AuditEntityChange;
import com.cisco.ngfw.onbox.models.audit.eventdata.AuditBaseEventData;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson skips these three properties in both directions, so entityClass and entityChanges never
 * appear in JSON and are not restored when an event is read back.
 */
@JsonIgnoreProperties({"entityClass", "version", "entityChanges"})
public abstract class AuditBaseEntityEvent<T extends AuditBaseEventData> extends AuditEvent<T> {

    private Class<? extends Entity> entityClass;
    private String entityId;
    private String entityName;
    private String entityType;
    // Starts as an empty list rather than null; the getter returns this same list, so callers can
    // add to it in place, and the setter replaces it with whatever it receives, null included.
    private List<AuditEntityChange> entityChanges = new ArrayList<>();

    AuditBaseEntityEvent(String sourceIp, String userName, Class<? extends Entity> entityClass, String entityType,
            String entityId, String entityName, T eventData) {
        super(sourceIp, userName, eventData);
        this.entityClass = entityClass;
        this.entityType = entityType;
        this.entityId = entityId;
        this.entityName = entityName;
    }

    AuditBaseEntityEvent(String sourceIp, String userName, long timeStamp, Class<? extends Entity> entityClass,
            String entityType, String entityId, String entityName, T eventData) {
        super(sourceIp, userName, timeStamp, eventData);
        this.entityClass = entityClass;
        this.entityType = entityType;
        this.entityId = entityId;
        this.entityName = entityName;
    }

    public AuditBaseEntityEvent() {
    }

    public String getEntityType() {
        return entityType;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public List<AuditEntityChange> getEntityChanges() {
        return entityChanges;
    }

    public void setEntityChanges(List<AuditEntityChange> entityChanges) {
        this.entityChanges = entityChanges;
    }
}
