/*
 * Neo4j node type for entities that traffic entries may reference as identities.
 */
package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public interface TrafficIdentity extends DbEntityReference {
	
}
