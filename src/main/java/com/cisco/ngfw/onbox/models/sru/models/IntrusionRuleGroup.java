/*
 * Describes one intrusion rule group: a description, whether the system defined it, child groups
 * that nest into a tree, a default and an override security level, and the uuids of its rules.
 * Representation lists the fields kept when a group is shown in abstracted form. ApiHttpFilterKeys
 * lists the lowercase keys accepted for HTTP filtering.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.AllowFTSAndFiltering;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DoNotLoadFromDB;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.rest.Representation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Class representing an Intrusion Rule Group object.
 */

@Representation(ifAbstractedIncludeFields = { "childGroups", "defaultSecurityLevel", "description", "isSystemDefined", "overrideSecurityLevel" })
@ApiHttpFilterKeys({      "childgroups", "currentsecuritylevel", "defaultsecuritylevel", "issystemdefined", "name", "overridesecuritylevel", "rulegroupid",
                     "searchchildren"})
public class IntrusionRuleGroup extends ConfigEntity implements DoNotLoadFromDB, NonUserData, AllowFTSAndFiltering {

    // Limits the description, not the name, through the @Length below.
    private static final int MAX_NAME_LENGTH = 32;
    // A longer description fails with VAL.stringTooLong carrying the value and the limit;
    // semicolons and HTML are also rejected.
    private @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
                @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
                @Length(max  = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
                String description;

    public void setDescription(String description) {
        this.description = description;
    }
    public String getDescription() {
        return description;
    }
    // False unless set, so groups built without the setter read as not system defined.
    private boolean isSystemDefined = false;

    public void setIsSystemDefined(boolean sysConfigured) {
        this.isSystemDefined = sysConfigured;
    }
    public boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    // Each child is itself a group, so nesting can go to any depth; the list is never initialised
    // here and stays null until set.
    private List<IntrusionRuleGroup> childGroups;

    public void setChildGroups(List<IntrusionRuleGroup> childGroups) {
        this.childGroups = childGroups;
    }
    public List<IntrusionRuleGroup> getChildGroups() { // Returns list of child rule groups of this one
        return childGroups;
    }

    // Kept beside overrideSecurityLevel, so the default and the override can both be read; neither
    // field is initialised.
    private SecurityLevel defaultSecurityLevel; // Default security level of the group

    public void setDefaultSecurityLevel(SecurityLevel defaultSecurityLevel) {
        this.defaultSecurityLevel = defaultSecurityLevel;
    }
    public SecurityLevel getDefaultSecurityLevel() {
        return defaultSecurityLevel;
    }

    private SecurityLevel overrideSecurityLevel;

    public void setOverrideSecurityLevel(SecurityLevel overrideSecurityLevel) {
        this.overrideSecurityLevel = overrideSecurityLevel;
    }
    public SecurityLevel getOverrideSecurityLevel() {
        return overrideSecurityLevel;
    }

    /**
     * The uuids of the rules of the group; not part of the JSON.
     */
    @JsonIgnore
    private Set<String> containedRules;

    // Returns the stored set itself, so changes made by callers change the group's set.
    public Set<String> getContainedRules() {
        return containedRules;
    }

    public void setContainedRules(Set<String> containedRules) {
        this.containedRules = containedRules;
    }
}
