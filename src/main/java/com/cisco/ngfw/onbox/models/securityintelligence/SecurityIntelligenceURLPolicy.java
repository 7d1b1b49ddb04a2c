/*
 * Holds the URL whitelist and block list as plain lists of URL intelligence entries, both starting
 * empty. Because these are lists, order is kept and the same entry can appear twice; no constraint
 * annotations check the contents. ActionInfo lists CREATE and DELETE as blocked user actions.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for Security Intelligence URL Policy.
 */
@ActionInfo(blockedUserActions={ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class SecurityIntelligenceURLPolicy extends ConfigEntity {
    private List<SecurityIntelligenceURL> whitelist = new ArrayList<SecurityIntelligenceURL>();

    private List<SecurityIntelligenceURL> blacklistForBlock = new ArrayList<SecurityIntelligenceURL>();

    public List<SecurityIntelligenceURL> getWhitelist() {
        return whitelist;
    }

    public void setWhitelist(List<SecurityIntelligenceURL> whitelist) {
        this.whitelist = whitelist;
    }

    public List<SecurityIntelligenceURL> getBlacklistForBlock() {
        return blacklistForBlock;
    }

    public void setBlacklistForBlock(List<SecurityIntelligenceURL> blacklistForBlock) {
        this.blacklistForBlock = blacklistForBlock;
    }
}
