package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Marker for entities that are not deployable.
 */
@NodeEntity
public interface NotDeployable {

}
