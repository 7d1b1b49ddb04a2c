/*
 * Records an entity's deletion with the references and values it held at that point. These lists
 * are written to JSON after the identity fields and before type, and the no-arg constructor leaves
 * both null.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.List;

@JsonPropertyOrder({ "entityId", "entityType", "entityName", "referencesDeleted", "valuesDeleted", "type"  })
public class EntityDelete extends BaseEntityDiff {

    private List<ValueDelete> valuesDeleted;
    private List<ReferenceUpdate> referencesDeleted;

    // Takes values before references, the reverse of the JSON order above.
    public EntityDelete(String uuid, String kind, String name, List<ValueDelete> valuesDeleted, List<ReferenceUpdate> referencesDeleted) {
        super(uuid, kind, name);
        this.valuesDeleted = valuesDeleted;
        this.referencesDeleted = referencesDeleted;
    }

    public EntityDelete() {
        
    }

    public List<ValueDelete> getValuesDeleted() {
        return valuesDeleted;
    }

    public List<ReferenceUpdate> getReferencesDeleted() {
        return referencesDeleted;
    }

}
