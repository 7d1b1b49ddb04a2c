package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Marker for entities that are synced to PERL during deployment.
 */
@NodeEntity
public interface SyncToPerlOnDeployment {

}
