/*
 * Declares a Neo4j OGM node type for security-intelligence networks that acts as a database entity
 * reference.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.models.DbEntityReference;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public interface SecurityIntelligenceNetwork extends DbEntityReference {

}
