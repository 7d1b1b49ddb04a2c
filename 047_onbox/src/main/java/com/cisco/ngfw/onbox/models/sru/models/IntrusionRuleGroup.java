/*
 * Models a named group of intrusion rules that can nest other groups and carries a default and an
 * override security level. Bean validation checks the name and description. The set of contained
 * rule identifiers stays off the JSON output. The class annotations decide which fields appear
 * when the group is shown in abstracted form, and which lowercase keys API filtering accepts.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.AllowFTSAndFiltering;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.rest.Representation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

@Representation(ifAbstractedIncludeFields = {"childGroups", "defaultSecurityLevel", "description", "isSystemDefined",
    "overrideSecurityLevel"})
@ApiHttpFilterKeys({"childgroups", "currentsecuritylevel", "defaultsecuritylevel", "issystemdefined", "name",
        "overridesecuritylevel", "rulegroupid", "searchchildren"})
public class IntrusionRuleGroup extends ConfigEntity implements AllowFTSAndFiltering {

    // Shared upper bound for both the name and the description, so a 33-character value fails
    // either check with the stringTooLong message.
    public static final int MAX_NAME_LENGTH = 32;

    // The description may not contain a semicolon anywhere: "web rules" passes, while "web;rules"
    // fails with containsInvalidChar. HTML is rejected, and the length is capped at
    // MAX_NAME_LENGTH.
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String description;

    // A group is user-defined unless something explicitly marks it as system defined.
    private boolean isSystemDefined = false;

    // Holds full nested group objects, so a group tree can be any depth.
    private List<IntrusionRuleGroup> childGroups;

    // Kept out of JSON, so clients never see or send the rule identifiers. It stays null until
    // set.
    @JsonIgnore
    private Set<String> containedRules;

    private SecurityLevel defaultSecurityLevel;

    private SecurityLevel overrideSecurityLevel;

    // A name is required. It must start with a letter, digit or underscore, and later characters
    // may also be a dot, plus or hyphen. For example, "my-group.1" passes, while "-group" and "my
    // group" fail.
    @Override
    @NotNull
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setIsSystemDefined(boolean systemDefined) {
        this.isSystemDefined = systemDefined;
    }

    public boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setChildGroups(List<IntrusionRuleGroup> childGroups) {
        this.childGroups = childGroups;
    }

    public List<IntrusionRuleGroup> getChildGroups() {
        return childGroups;
    }

    public void setDefaultSecurityLevel(SecurityLevel defaultSecurityLevel) {
        this.defaultSecurityLevel = defaultSecurityLevel;
    }

    public SecurityLevel getDefaultSecurityLevel() {
        return defaultSecurityLevel;
    }

    public void setOverrideSecurityLevel(SecurityLevel overrideSecurityLevel) {
        this.overrideSecurityLevel = overrideSecurityLevel;
    }

    public SecurityLevel getOverrideSecurityLevel() {
        return overrideSecurityLevel;
    }

    public Set<String> getContainedRules() {
        return containedRules;
    }

    public void setContainedRules(Set<String> containedRules) {
        this.containedRules = containedRules;
    }
}
