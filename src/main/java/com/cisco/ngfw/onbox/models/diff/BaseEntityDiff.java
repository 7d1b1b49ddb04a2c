/*
 * Shared base for whole-entity diffs that carries the changed entity's id, type and name. Only the
 * three-argument constructor sets these values, and the inherited "id" property is dropped from
 * JSON.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(value = { "id" })
public class BaseEntityDiff extends BaseDiff {

    private String entityId;
    private String entityType;
    private String entityName;

    public BaseEntityDiff(String uuid, String kind, String name) {
        this.entityId = uuid;
        this.entityType = kind;
        this.entityName = name;
    }

    public BaseEntityDiff() {
    }

    // Returns the same constant for every instance, so the inherited uuid never reflects entityId.
    // The entity's own id travels in entityId instead.
    @Override
    public String getUuid() {
        return "";
    }
    
    public String getEntityId() {
        return entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityName() {
        return entityName;
    }


}
