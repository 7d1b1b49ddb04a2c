package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.models.DbEntityReference;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Common reference type for security intelligence DNS feed/category
 * objects, used by SecurityIntelligenceDNSPolicy rules.
 */
@NodeEntity
public interface SecurityIntelligenceDNS extends DbEntityReference {
    /**
     * Each rule target must expose a name and a uuid.
     */
    String getName();
    String getUuid();
}
