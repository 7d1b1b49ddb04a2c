/*
 * Intrusion policy node that points at an SRUIntrusionPolicy and an IntrusionSettings object, and
 * keeps its own per-rule overrides as outgoing INTRUSION_RULE_RELATION relationships. That is the
 * same relationship type SRUIntrusionPolicy uses for its rule set. The rules links reference is
 * held only in memory. The linked objects, the override set, lastChanged and uptodate are all kept
 * out of JSON through @JsonIgnore.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.meta.LinksReference;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

@NodeEntity
public class IntrusionPolicy extends AbstractIntrusionPolicy implements CustomRelation, ExportToSqlite {
    private SRUIntrusionPolicy sruIntrusionPolicy;
    private IntrusionSettings intrusionSettings;

    /**
     * Marked transient for the graph mapping, so it is not saved to or loaded from the graph and
     * stays null until setRules is called; unlike most other members it stays visible in JSON.
     */
    @Transient
    private LinksReference rules;

    /**
     * Starts as an empty set so callers can add overrides without a null check, but
     * setOverriddenRules can still replace it with null.
     */
    @Relationship(type="INTRUSION_RULE_RELATION", direction="OUTGOING")
    private Set<IntrusionRuleRelation> overriddenRules = new HashSet<>();

    @JsonIgnore
    private long lastChanged;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    protected String uptodate;
    
    public long getLastChanged() {
        return lastChanged;
    }

    public void setLastChanged(long lastChanged) {
        this.lastChanged = lastChanged;
    }

    @JsonIgnore
    public String getUptodate() {
        return uptodate;
    }
    public void setUptodate(String uptodate) {
        this.uptodate = uptodate;
    }
    @JsonIgnore
    public SRUIntrusionPolicy getSRUIntrusionPolicy() {
        return sruIntrusionPolicy;
    }

    public void setSRUIntrusionPolicy(SRUIntrusionPolicy sruIntrusionPolicy) {
        this.sruIntrusionPolicy = sruIntrusionPolicy;
    }

    @JsonIgnore
    public Set<IntrusionRuleRelation> getOverriddenRules() {
        return overriddenRules;
    }

    public void setOverriddenRules(Set<IntrusionRuleRelation> overriddenRules) {
        this.overriddenRules = overriddenRules;
    }

    public LinksReference getRules() {
        return rules;
    }

    public void setRules(LinksReference rules) {
        this.rules = rules;
    }

    @JsonIgnore
    public IntrusionSettings getIntrusionSettings() {
        return intrusionSettings;
    }

    public void setIntrusionSettings(IntrusionSettings intrusionSettings) {
        this.intrusionSettings = intrusionSettings;
    }
}
