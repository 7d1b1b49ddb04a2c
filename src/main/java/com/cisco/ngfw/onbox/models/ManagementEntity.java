/*
 * Abstract id-bearing entity whose JSON subtype comes from the existing "type" property that
 * getKind writes, with EntityTypeResolver mapping it back to a class.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import org.neo4j.ogm.annotation.NodeEntity;

@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    include = JsonTypeInfo.As.EXISTING_PROPERTY,
    property = "type")
@JsonTypeIdResolver(EntityTypeResolver.class)
@NodeEntity
public abstract class ManagementEntity extends IdEntity {
}
