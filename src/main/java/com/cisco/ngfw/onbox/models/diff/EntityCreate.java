/*
 * Records an entity's creation as the base identity plus the references and plain values it was
 * created with. The lists are stored as passed, so null stays null, and the no-arg constructor
 * leaves both null. JSON writes the identity, then references, values and type.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({ "entityId", "entityType", "entityName", "referencesAdded", "valuesAdded", "type" })
public class EntityCreate extends BaseEntityDiff {

    private List<ReferenceUpdate> referencesAdded;
    private List<ValueAdd> valuesAdded;

    public EntityCreate(String uuid, String kind, String name, List<ReferenceUpdate> referencesAdded, List<ValueAdd> valuesAdded) {
        super(uuid, kind, name);
        this.referencesAdded = referencesAdded;
        this.valuesAdded = valuesAdded;
    }

    public EntityCreate() {
        
    }

    public List<ReferenceUpdate> getReferencesAdded() {
        return referencesAdded;
    }

    public List<ValueAdd> getValuesAdded() {
        return valuesAdded;
    }

    
}
