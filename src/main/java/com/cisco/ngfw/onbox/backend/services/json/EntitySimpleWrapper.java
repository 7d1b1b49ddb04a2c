/*
 * Holds one entity for JSON output; @JsonUnwrapped makes Jackson write the entity's own properties
 * at the top level instead of nesting them under an "entity" key.
 */
package com.cisco.ngfw.onbox.backend.services.json;

import com.cisco.ngfw.onbox.models.IdEntity;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntitySimpleWrapper {

    @JsonUnwrapped
    private IdEntity entity;

    public EntitySimpleWrapper(IdEntity entity) {
        this.entity = entity;
    }

    public IdEntity getEntity() {
        return entity;
    }

    public void setEntity(IdEntity entity) {
        this.entity = entity;
    }
}
