/*
 * Graph relationship from an intrusion policy to an intrusion rule that records the rule's state
 * in that policy. The type name appears in the annotation, in REL_TYPE and in toString, and
 * SRUIntrusionPolicy.rules maps the same outgoing edges. All of these must stay equal for the
 * mapping to match.
 */
package com.cisco.ngfw.onbox.models.sru.relations;

import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.sru.models.AbstractIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.neo4j.graphdb.RelationshipType;
import org.neo4j.ogm.annotation.EndNode;
import org.neo4j.ogm.annotation.GeneratedValue;
import org.neo4j.ogm.annotation.Id;
import org.neo4j.ogm.annotation.Property;
import org.neo4j.ogm.annotation.RelationshipEntity;
import org.neo4j.ogm.annotation.StartNode;

@Getter
@Setter
@RelationshipEntity(type = "INTRUSION_RULE_RELATION")
public class IntrusionRuleRelation implements CustomRelation, Serializable {
    public static final RelationshipType REL_TYPE = RelationshipType.withName("INTRUSION_RULE_RELATION");
    /**
     * Matches the name of the ruleState field below, which is stored as a relationship property.
     */
    public static final String RULE_STATE_PROPERTY_LABEL = "ruleState";

    @Id @GeneratedValue
    Long objId;

    @StartNode
    AbstractIntrusionPolicy ipsPolicy;

    @EndNode
    IntrusionRule rule;

    @Property
    IntrusionRuleState ruleState;

    public IntrusionRuleRelation() { }

    public IntrusionRuleRelation(AbstractIntrusionPolicy ipsPolicy, IntrusionRule rule, IntrusionRuleState ruleState) {
        this.ipsPolicy = ipsPolicy;
        this.rule = rule;
        this.ruleState = ruleState;
    }

    /**
     * Both ends must be set, because their node ids are read without null checks. The output has
     * the form (P)-[:INTRUSION_RULE_RELATION]->(R).
     */
    @Override
    public String toString() {
        StringBuffer description = new StringBuffer(128);
        description.append('(');
        description.append(ipsPolicy.getNodeId());
        description.append(")-[:");
        description.append("INTRUSION_RULE_RELATION");
        description.append("]->(");
        description.append(rule.getNodeId());
        description.append(')');
        return description.toString();
    }
}
