/*
 * Intrusion policy variant that users cannot edit, since userEditable reports false. It holds a
 * rule set as outgoing INTRUSION_RULE_RELATION relationships plus a free-form advancedConfig
 * string.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.models.DoNotLoadPolicy;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;

import java.util.HashSet;
import java.util.Set;

import org.neo4j.ogm.annotation.Relationship;

public class SRUIntrusionPolicy extends AbstractIntrusionPolicy implements DoNotLoadPolicy, NonUserData {
    /**
     * Initialised empty, and package-private, so code in this package can reach it without the
     * getter.
     */
    @Relationship(type="INTRUSION_RULE_RELATION", direction="OUTGOING")
    Set<IntrusionRuleRelation> rules = new HashSet<>();
    /**
     * Unlike the inherited string fields, it carries no semicolon or HTML validation annotations.
     */
    String advancedConfig;

    @Override
    public boolean userEditable() {
        return false;
    }

    public Set<IntrusionRuleRelation> getRules() {
        return rules;
    }

    public void setRules(Set<IntrusionRuleRelation> rules) {
        this.rules = rules;
    }

    public String getAdvancedConfig() {
        return advancedConfig;
    }

    public void setAdvancedConfig(String advancedConfig) {
        this.advancedConfig = advancedConfig;
    }
}
