/*
 * Adds no methods; it is a DbEntityReference subtype marked as a Neo4j OGM node entity.
 */
package com.cisco.ngfw.onbox.models;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public interface TrafficIdentityRealmSequence extends DbEntityReference {

}
