package com.cisco.ngfw.onbox.lsp.service;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Collection;
import java.util.Map;

/**
 * Receives audit data when the rules data changes, with the LSP version and timestamps, the policy
 * name, the user and the reason.
 */
public interface IntrusionEventUpdateListener {

   /**
    * Called on update of the rules data.
    *
    * @param addedRules set of rules that were added
    * @param removedRules set of rules that were removed
    * @param changes rule metadata changes map for list of rule id & value map.
    */
   public void auditRulesUpdate(Collection<IntrusionRule> addedRules,
           Collection<IntrusionRule> removedRules,
           Collection<Map<String, Map<String, String>>> changes, long lspVersion,
           long lspTimestamp, long timestamp,
           String policyName, String userName, String reason);
}
