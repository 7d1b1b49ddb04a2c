/*
 * Marker interface with no members of its own, extending DbEntityReference and mapped as a Neo4j
 * OGM node.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.models.DbEntityReference;

import org.neo4j.ogm.annotation.NodeEntity;

@FtsIgnore
@NodeEntity
public interface SSLPolicyCertificate extends DbEntityReference {
}
