/*
 * Graph entity for a flow-bit whose only state is its set of rule relations, which Neo4j OGM maps
 * as outgoing edges; callers read or replace that set through the getter and setter.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.sru.relations.FlowBitRuleRelation;

import java.util.HashSet;
import java.util.Set;

import org.neo4j.ogm.annotation.Relationship;

/**
 * The flow-bit entities define flow-bits that may be set or manipulated by
 * intrusion rules.
 *
 */

public class FlowBit extends ConfigEntity implements NonUserData {

    /**
     * Each element becomes an outgoing FLOWBIT_RULE_RELATION edge; the set starts empty and stays
     * non-null until setRules replaces it.
     */
    @Relationship(type = "FLOWBIT_RULE_RELATION", direction = Relationship.OUTGOING)
    Set<FlowBitRuleRelation> rules = new HashSet<>();

    public Set<FlowBitRuleRelation> getRules() {
        return rules;
    }

    public void setRules(Set<FlowBitRuleRelation> rules) {
        this.rules = rules;
    }
}
