/*
 * Holds the network whitelist and block list as sorted sets of network intelligence entries, each
 * starting empty. The ActionInfo annotation lists CREATE and DELETE as blocked user actions for
 * this type.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceNetwork;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Model class for Security Intelligence Network Policy.
 */
@ActionInfo(blockedUserActions={ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class SecurityIntelligenceNetworkPolicy extends ConfigEntity {
    // Reports the whitelist-specific message key when SupportedNetworkObject rejects an entry.
    @SupportedNetworkObject(message = "VAL.invalidNetworkSubtypeForSecIntelligencePolicyWhiteList")
    private SortedSet<SecurityIntelligenceNetwork> whitelist = new TreeSet<>();

    // Uses its own message key, so errors show which of the two sets held the rejected entry. Like
    // whitelist, this TreeSet keeps entries that compare equal only once.
    @SupportedNetworkObject(message = "VAL.invalidNetworkSubtypeForSecIntelligencePolicyBlackList")
    private SortedSet<SecurityIntelligenceNetwork> blacklistForBlock = new TreeSet<>();

    public SortedSet<SecurityIntelligenceNetwork> getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(SortedSet<SecurityIntelligenceNetwork> whitelist) {
        this.whitelist = whitelist;
    }

    public SortedSet<SecurityIntelligenceNetwork> getBlacklistForBlock() {
        return blacklistForBlock;
    }

    public void setBlacklistForBlock(SortedSet<SecurityIntelligenceNetwork> blacklistForBlock) {
        this.blacklistForBlock = blacklistForBlock;
    }
}
