package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * 
 * Marker interface for dynamic objects
 *
 */
@NodeEntity
public interface DynamicObject extends DbEntityReference {

}
