/*
 * Describes an update to one entity as five lists: references added and deleted, and values added,
 * deleted and updated. The constructor passes id, kind and name to the parent and keeps the
 * caller's list references, so later changes to those lists show through. The property order puts
 * the identity fields first and the type last.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({ "entityId", "entityType", "entityName", "referencesDeleted", "referencesAdded", "valuesDeleted", "valuesAdded", "valuesUpdated", "type" })
public class EntityUpdate extends BaseEntityDiff
{
    private List<ReferenceUpdate> referencesAdded;
    private List<ReferenceUpdate> referencesDeleted;
    private List<ValueUpdate> valuesUpdated;
    private List<ValueAdd> valuesAdded;
    private List<ValueDelete> valuesDeleted;

    // The parameter order differs from the JSON order: added references come before deleted
    // references here.
    public EntityUpdate(String uuid, String kind, String name, List<ReferenceUpdate> referencesAdded, List<ReferenceUpdate> referencesDeleted, List<ValueUpdate> valuesUpdated, List<ValueAdd> valuesAdded, List<ValueDelete> valuesDeleted)
    {
        super(uuid, kind, name);
        this.referencesAdded = referencesAdded;
        this.referencesDeleted = referencesDeleted;
        this.valuesUpdated = valuesUpdated;
        this.valuesAdded = valuesAdded;
        this.valuesDeleted = valuesDeleted;
    }

    // This form leaves all five lists null.
    public EntityUpdate()
    {
    }

    public List<ReferenceUpdate> getReferencesAdded()
    {
        return referencesAdded;
    }

    public List<ReferenceUpdate> getReferencesDeleted()
    {
        return referencesDeleted;
    }

    public List<ValueUpdate> getValuesUpdated()
    {
        return valuesUpdated;
    }

    public List<ValueAdd> getValuesAdded()
    {
        return valuesAdded;
    }

    public List<ValueDelete> getValuesDeleted()
    {
        return valuesDeleted;
    }
}
