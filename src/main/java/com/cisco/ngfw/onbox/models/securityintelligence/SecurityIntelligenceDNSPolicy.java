/*
 * A DNS policy with two ordered rule lists, whitelist and blacklist, both starting empty. Valid
 * cascades validation into each DNSRule, so one rule with a missing action or a bad name fails the
 * whole policy.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ExportToSqlite;
import com.cisco.ngfw.onbox.models.PolicyBase;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * Model class for Security Intelligence DNS Policy.
 */
@EOTypeInfo(eoType = "DNSPolicy")
public class SecurityIntelligenceDNSPolicy extends PolicyBase implements ExportToSqlite {

    @Valid
    private List<DNSRule> whitelistRules = new ArrayList<DNSRule>();

    @Valid
    private List<DNSRule> blacklistRules = new ArrayList<DNSRule>();

    /**
     * Returns the live list, and rules keep the order in which they were stored.
     */
    public List<DNSRule> getWhitelistRules() {
        return whitelistRules;
    }

    public void setWhitelistRules(List<DNSRule> whitelistRules) {
        this.whitelistRules = whitelistRules;
    }

    public List<DNSRule> getBlacklistRules() {
        return blacklistRules;
    }

    public void setBlacklistRules(List<DNSRule> blacklistRules) {
        this.blacklistRules = blacklistRules;
    }
}
