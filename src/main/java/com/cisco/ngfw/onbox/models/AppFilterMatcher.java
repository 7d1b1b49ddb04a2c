/*
 * Marker type for persisted references whose JSON type id is resolved by EntityTypeResolver; it
 * declares no members.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.ngfw.utils.EntityTypeResolver;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;

import org.neo4j.ogm.annotation.NodeEntity;

@JsonTypeIdResolver(EntityTypeResolver.class)
@NodeEntity
public interface AppFilterMatcher extends DbEntityReference {
}
