package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.models.DbEntityReference;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Common reference type for security intelligence URL feed/category
 * objects, used by SecurityIntelligenceURLPolicy.
 */
@NodeEntity
public interface SecurityIntelligenceURL extends DbEntityReference {

}
