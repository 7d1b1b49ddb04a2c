package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Marker for entities that are not user data.
 */
@NodeEntity
public interface NonUserData {
}
