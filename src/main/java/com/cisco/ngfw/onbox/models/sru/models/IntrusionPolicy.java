package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.converters.OverridenRuleGroupConverter;
import com.cisco.ngfw.onbox.converters.OverridenSignaturesConverter;
import com.cisco.ngfw.onbox.models.CustomRelation;
import com.cisco.ngfw.onbox.models.DeployToSnort;
import com.cisco.ngfw.onbox.models.enums.IntrusionInspectionMode;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.meta.LinksReference;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;
import org.neo4j.ogm.annotation.typeconversion.Convert;

/**
 * Stored as a graph node; overriddenRules is an outgoing relationship, and the override maps are
 * flattened by converters.
 */
@NodeEntity
public class IntrusionPolicy extends AbstractIntrusionPolicy implements CustomRelation, DeployToSnort {

    private IntrusionSettings intrusionSettings;

    /**
     * This flag is used to identify whether the intrusion policy is system defined or user defined.
     */
    private boolean isSystemDefined = false;

    /**
     * Inspection mode of the policy; defaults to prevention.
     */
    public IntrusionInspectionMode inspectionMode = IntrusionInspectionMode.PREVENTION;

    /**
     * This field refers to its base policy.
     */
    private IntrusionPolicy basePolicy;

    /**
     * A reference to all intrusion rules overridden by this intrusion policy.
     */
    @Relationship(type = "INTRUSION_RULE_RELATION", direction = "OUTGOING")
    private Set<IntrusionRuleRelation> overriddenRules = new HashSet<>();

    /**
     *  Links to the rules and rule groups of the policy.
     *  They are transient (not persisted in neo4j) and must be set before returning them in the APIs.
     */
    @Transient
    private LinksReference rules;

    @Transient
    private LinksReference ruleGroups;

    /**
     * When the policy was last changed
     */
    @JsonIgnore
    private long lastChanged;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    protected String uptodate;

    private SRUIntrusionPolicy sruIntrusionPolicy;

    /**
     * Applies to rules srid only.
     */
    @FtsIgnore
    @Convert(OverridenSignaturesConverter.class)
    private Map<String, IntrusionRuleState> overridenSignatures = new HashMap<>();

    public IntrusionInspectionMode getInspectionMode() {
        return inspectionMode;
    }

    public void setInspectionMode(IntrusionInspectionMode inspectionMode) {
        this.inspectionMode = inspectionMode;
    }

    /**
     * @return Time when the policy was last changed
     */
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

    /**
     * Takes the Rule Update policy and the layer and PDL uuids of the stored policy: the API's form
     * of a policy carries none of them, and its deployment reads them.
     */
    public void keepRuleUpdateDataOf(IntrusionPolicy stored) {
        setSRUIntrusionPolicy(stored.getSRUIntrusionPolicy());
        setLayerUuid(stored.getLayerUuid());
        setPdlUuid(stored.getPdlUuid());
    }

    @JsonIgnore
    public Set<IntrusionRuleRelation> getOverriddenRules() {
        // Returns the live set, not a copy; changes made through it are persisted with the policy.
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

    public LinksReference getRuleGroups() {
        return ruleGroups;
    }

    public void setRuleGroups(LinksReference ruleGroups) {
        this.ruleGroups = ruleGroups;
    }

    public Map<String, IntrusionRuleState> getOverridenSignatures() {
        return overridenSignatures;
    }

    /**
     * Not settable from the API.
     *
     * @param overridenSignatures
     */
    @JsonIgnore
    public void setOverridenSignatures(Map<String, IntrusionRuleState> overridenSignatures) {
        // Hidden from JSON so the overrides change only through server code.
        this.overridenSignatures = overridenSignatures;
    }

    public boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setIsSystemDefined(boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }

    public IntrusionPolicy getBasePolicy() {
        return basePolicy;
    }

    public void setBasePolicy(IntrusionPolicy basePolicy) {
        this.basePolicy = basePolicy;
    }

    @FtsIgnore
    @Convert(OverridenRuleGroupConverter.class)
    private Map<String, SecurityLevel> overridenRuleGroups = new HashMap<>();
    /**
     * Applies to rule groups srid only.
     */
    public Map<String, SecurityLevel> getOverridenRuleGroups() {
        return overridenRuleGroups;
    }

    /**
     * Not settable from the API.
     *
     * @param overridenRuleGroups
     */
    @JsonIgnore
    public void setOverridenRuleGroups(Map<String, SecurityLevel> overridenRuleGroups) {
        // Not settable through the API; the map is stored as given, with no copy.
        this.overridenRuleGroups = overridenRuleGroups;
    }


    /**
     * Hidden from JSON output while still persisted with the policy.
     */
    @JsonIgnore
    public IntrusionSettings getIntrusionSettings() {
        return intrusionSettings;
    }

    public void setIntrusionSettings(IntrusionSettings intrusionSettings) {
        this.intrusionSettings = intrusionSettings;
    }
}
