/*
 * Intrusion policy node that users cannot edit, holding its per-rule state edges and an advanced
 * configuration string.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.models.DoNotLoadPolicy;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.neo4j.ogm.annotation.Relationship;

@Getter
@Setter
public class SRUIntrusionPolicy extends AbstractIntrusionPolicy implements DoNotLoadPolicy, NonUserData {
    /**
     * Outgoing INTRUSION_RULE_RELATION edges to rules; each edge carries that rule's state within
     * this policy.
     */
    @Relationship(type = "INTRUSION_RULE_RELATION", direction = Relationship.OUTGOING)
    Set<IntrusionRuleRelation> rules = new HashSet<>();

    @FtsIgnore
    String advancedConfig;

    public boolean userEditable() {
        return false;
    }
}
