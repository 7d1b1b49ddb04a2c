package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Marker for entities that are not loaded from the DB.
 *
 */
@NodeEntity
public interface DoNotLoadFromDB {

}
