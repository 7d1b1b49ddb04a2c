/*
 * Records the changes to an existing entity: references added and removed, plain values added,
 * removed or changed, and per-field map changes. JSON emits the identity first, then removals
 * before additions for both references and values, then updated values, map updates and type.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({ "entityId", "entityType", "entityName", "referencesDeleted", "referencesAdded", "valuesDeleted", "valuesAdded", "valuesUpdated", "mapUpdated", "type"  })
public class EntityUpdate extends BaseEntityDiff {

    private List<ReferenceUpdate> referencesAdded;
    private List<ReferenceUpdate> referencesDeleted;

    private List<ValueUpdate> valuesUpdated;
    private List<ValueAdd> valuesAdded;
    private List<ValueDelete> valuesDeleted;

    // Each entry is a MapUpdate that holds its own ValueUpdate items for one field. The list is
    // serialized as "mapUpdated", though the constructor argument is named mapUpdates.
    private List<MapUpdate> mapUpdated;

    // Arguments come in this order: references added, references deleted, then updated, added and
    // deleted values, then map updates. This differs from the JSON order, and the two reference
    // lists share one type, so swapping them still compiles.
    public EntityUpdate(String uuid, String kind, String name,
            List<ReferenceUpdate> referencesAdded, List<ReferenceUpdate> referencesDeleted,
            List<ValueUpdate> valuesUpdated, List<ValueAdd> valuesAdded, List<ValueDelete> valuesDeleted, List<MapUpdate> mapUpdates) {
        super(uuid, kind, name);
        this.referencesAdded = referencesAdded;
        this.referencesDeleted = referencesDeleted;
        this.valuesUpdated = valuesUpdated;
        this.valuesAdded = valuesAdded;
        this.valuesDeleted = valuesDeleted;
        this.mapUpdated = mapUpdates;
    }

    public EntityUpdate() {
        
    }

    public List<ReferenceUpdate> getReferencesAdded() {
        return referencesAdded;
    }
    public List<ReferenceUpdate> getReferencesDeleted() {
        return referencesDeleted;
    }
    public List<ValueUpdate> getValuesUpdated() {
        return valuesUpdated;
    }
    public List<ValueAdd> getValuesAdded() {
        return valuesAdded;
    }

    public List<ValueDelete> getValuesDeleted() {
        return valuesDeleted;
    }

    public List<MapUpdate> getMapUpdated() {
        return mapUpdated;
    }

}
