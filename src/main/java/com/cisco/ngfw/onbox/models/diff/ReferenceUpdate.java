/*
 * Names a reference from one field to another entity, identified by name and kind. The same type
 * serves the added and the deleted reference lists of entity diffs.
 */
package com.cisco.ngfw.onbox.models.diff;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonIgnoreProperties(value = { "id" })
@JsonPropertyOrder({"fieldName", "entityName", "entityType"})
public class ReferenceUpdate extends BaseDiff {

    private String fieldName;
    private String entityName;
    private String entityKind;
    
    // The second argument is stored as entityName and serialized under that key.
    public ReferenceUpdate(String fieldName, String refEntityIdentifier, String entityKind) {
        this.fieldName = fieldName;
        this.entityName = refEntityIdentifier;
        this.entityKind = entityKind;
    }

    public ReferenceUpdate() {

    }
    
    public String getFieldName() {
        return fieldName;
    }
    
    // Serialized as "entityType", the key that entity diffs use, although the field is named
    // entityKind.
    @JsonProperty(value="entityType")
    public String getEntityKind() {
        return this.entityKind;
    }
    
    public String getEntityName() {
        return this.entityName;
    }
}
