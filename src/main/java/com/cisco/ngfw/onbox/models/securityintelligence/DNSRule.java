/*
 * Holds one DNS rule: a validated name, sorted sets of DNS objects, source zones and source
 * networks, and the action to apply. Getters return the live sets and setters replace them, so
 * changing a returned set changes the rule.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.Network;
import com.cisco.ngfw.onbox.models.ZoneBase;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class DNSRule extends NestedEntity {

    /**
     * Names run 1 to 128 characters. The first character is a letter, digit or underscore; later
     * ones may also be a space, dot, plus or hyphen, but the last cannot be a space. Example: "web
     * rule" passes, while " web" and "web " fail.
     */
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)",
             message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /**
     * TreeSet uses natural ordering, so members must be comparable, and elements that compare
     * equal are kept once.
     */
    private SortedSet<SecurityIntelligenceDNS> dnsObjects = new TreeSet<>();

    private SortedSet<ZoneBase> sourceZones = new TreeSet<>();

    private SortedSet<Network> sourceNetworks = new TreeSet<>();

    /**
     * Required, unlike the three sets, which carry no constraints and may be empty.
     */
    @NotNull(message = "VAL.nullValue")
    private DNSRuleAction ruleAction;

    protected boolean systemDefined = false;

    public SortedSet<SecurityIntelligenceDNS> getDnsObjects() {
        return dnsObjects;
    }

    public void setDnsObjects(SortedSet<SecurityIntelligenceDNS> dnsObjects) {
        this.dnsObjects = dnsObjects;
    }

    public SortedSet<ZoneBase> getSourceZones() {
        return sourceZones;
    }

    public void setSourceZones(SortedSet<ZoneBase> sourceZones) {
        this.sourceZones = sourceZones;
    }

    public SortedSet<Network> getSourceNetworks() {
        return sourceNetworks;
    }

    public void setSourceNetworks(SortedSet<Network> sourceNetworks) {
        this.sourceNetworks = sourceNetworks;
    }

    public DNSRuleAction getRuleAction() {
        return ruleAction;
    }

    public void setRuleAction(DNSRuleAction ruleAction) {
        this.ruleAction = ruleAction;
    }

    public boolean isSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
