/*
 * Snort 3 implementation that turns a policy's overridden-signature keys into IntrusionRuleConfig
 * objects. It fetches the matching rules from the Snort 3 policy repository in slices of at most
 * 500 uuids. IntrusionPolicyCfgExportHandler calls getOverriddenSignaturesSize first and then
 * calls getRuleConfigs only when that size is non-zero.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * TARGET_CLASS makes Spring inject a class-based proxy for this bean rather than the bare
 * instance.
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class IntrusionRuleOverrideExportHandlerImplSnort3 implements IntrusionRuleOverrideExportHandler {
    private static Logger logger = LoggerFactory.getLogger(IntrusionRuleOverrideExportHandlerImplSnort3.class);

    @Autowired
    IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;

    /**
     * @param ipsPolicy the IPS policy whose overrides are exported
     * @return list of IntrusionRuleConfig objects that represents the intrusion rule overrides for the
     * given IPS policy.
     */
    @Override
    public List<IntrusionRuleConfig> getRuleConfigs(@NotNull IntrusionPolicy ipsPolicy) {
        // rules are loaded in slices of at most MAX_SLICE uuids
        int MAX_SLICE = 500;
        // ask the repository for the rules in compressed form
        RepositoryParam<?> param = RepositoryParam.internal();
        // One param object, with the "compressed" flag set, is reused for every slice query below.
        param.putCustomParam("compressed", true);

        List<IntrusionRuleConfig> ruleConfigs = new ArrayList<>();

        // Only the keys, which are rule uuids, are used; the override state comes from the fetched
        // rules, not from the map values.
        Map<String, IntrusionRuleState> overrides = ipsPolicy.getOverridenSignatures();
        if (MapUtils.isNotEmpty(overrides)) {
            List<String> ruleList = new ArrayList<>(overrides.keySet());
            // For example, 1,234 keys are split into slices of 500, 500 and 234, which means three
            // repository calls; the results are appended in that order.
            Iterators.partition(ruleList.iterator(), MAX_SLICE).forEachRemaining(ruleListSlice -> {
                Collection<IntrusionRule> rules = intrusionPolicyRepositorySnort3
                        .getRulesByUuids(ipsPolicy.getUuid(), ruleListSlice, param);
                for (IntrusionRule rule : rules) {
                    StringBuilder sb = new StringBuilder("Adding ")
                            .append("for export policy: ").append(ipsPolicy.getName())
                            .append("rule: ").append(rule.getGid()).append(":").append(rule.getSid());
                    logger.info(sb.toString());
                    // Built from the fetched rule's uuid, override state and name, so keys the
                    // repository does not return produce no config.
                    ruleConfigs.add(new IntrusionRuleConfig(rule.getUuid(), rule.getOverrideState(), rule.getName()));
                }
            });
        } else {
            // Reached for both a null and an empty override map; the method then returns an empty
            // list.
            logger.info("No rules found");
        }

        return ruleConfigs;
    }

    @Override
    public int getOverriddenSignaturesSize(@NotNull IntrusionPolicy ipsPolicy) {
        // A null map counts as 0, so the caller treats it the same as a policy with no overrides.
        return (ipsPolicy.getOverridenSignatures() != null) ? ipsPolicy.getOverridenSignatures().size() : 0;
    }
}
