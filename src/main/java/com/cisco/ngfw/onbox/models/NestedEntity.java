/*
 * Concrete base for entities embedded in others, using the same "type"-property subtype handling
 * as ManagementEntity and adding an optional order index.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import java.io.Serializable;

@JsonTypeInfo(
  use = JsonTypeInfo.Id.NAME,
  include = JsonTypeInfo.As.EXISTING_PROPERTY,
  property = "type")
@JsonTypeIdResolver(EntityTypeResolver.class)
public class NestedEntity extends Entity implements Serializable, Cloneable{
    /**
     * Null until set and kept out of JSON, so it is neither written to nor read from JSON.
     */
    @JsonIgnore
    private Integer orderIndex = null;

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }
}
