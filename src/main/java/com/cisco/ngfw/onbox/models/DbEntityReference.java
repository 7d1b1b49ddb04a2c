package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * used to reference entities without needing to specify details which prevent neo4j
 * from understanding what type of entity it is
 */
@NodeEntity
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonTypeIdResolver(EntityTypeResolver.class)
public interface DbEntityReference {

    /**
     * The kind is serialized as the "type" property, which the type id resolver reads to choose
     * the concrete class when deserializing.
     */
    @JsonProperty("type")
    String getKind();
}
