package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * this interface is used by exporter to fetch the list of source rules overriden in an
 * intrusion policy ruleset, depending on snort2 and snort3, the rules are
 * looked up in different ways.
 *
 */
public interface IntrusionRuleOverrideExportHandler
{
    /**
     * gets all the rules overriden in an Intrusion Policy
     * 
     * @return a list of rules, and their overriden states
     */
    List<IntrusionRuleConfig> getRuleConfigs(@NotNull IntrusionPolicy ipsPolicy);

    /**
     * This must be 0 when no overrides exist. The policy handler skips getRuleConfigs in that
     * case.
     */
    int getOverriddenSignaturesSize(@NotNull IntrusionPolicy ipsPolicy);
}
