/*
 * Identifies the entity that a diff concerns by id, kind and name, published as entityId,
 * entityType and entityName, while the inherited id is excluded from JSON.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties("id")
public class BaseEntityDiff extends BaseDiff
{

    private String entityId;
    private String entityType;
    private String entityName;


    public BaseEntityDiff(String uuid, String kind, String name)
    {
        this.entityId = uuid;
        this.entityType = kind;
        this.entityName = name;
    }

    /**
     * The no-argument form leaves all three fields null.
     */
    public BaseEntityDiff()
    {
    }

    @Override
    public String getUuid()
    {
        return "";
    }

    public String getEntityId()
    {
        return entityId;
    }

    public String getEntityType()
    {
        return entityType;
    }

    public String getEntityName()
    {
        return entityName;
    }
}
