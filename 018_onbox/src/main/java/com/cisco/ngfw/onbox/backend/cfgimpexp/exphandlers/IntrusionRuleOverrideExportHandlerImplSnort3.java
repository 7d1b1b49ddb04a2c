/*
 * Looks up a policy's Snort3 rule overrides. The uuids are the keys of the policy's
 * overridden-signature map, and the repository fetches the matching rules in batches of up to 500.
 * Each fetched rule becomes an IntrusionRuleConfig holding its uuid, override state and name, and
 * each addition is logged. The dependencies are field-injected, and the class is registered with a
 * class-based scoped proxy.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.backend.repositories.IntrusionPolicyRepositorySnort3;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.Snort3IntrusionDeployRepository;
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

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class IntrusionRuleOverrideExportHandlerImplSnort3 implements IntrusionRuleOverrideExportHandler
{
    private static Logger logger = LoggerFactory.getLogger(IntrusionRuleOverrideExportHandlerImplSnort3.class);
            
    @Autowired
    Snort3IntrusionDeployRepository snort3IntrusionDeployRepository;

    @Autowired
    IntrusionPolicyRepositorySnort3 intrusionPolicyRepositorySnort3;


    /**
     * gets all the rules overriden in an Intrusion Policy for snort3
     *
     * @return a list of rules, and their overriden states
     */
    @Override
    public List<IntrusionRuleConfig> getRuleConfigs(@NotNull IntrusionPolicy ipsPolicy)
    {
        // the rules are looked up in batches of at most MAX_SLICE uuids
        int MAX_SLICE = 500;

        RepositoryParam<?> param = RepositoryParam.internal();
        // This same param object is reused for every batch query below.
        param.putCustomParam("compressed", true);

        List<IntrusionRuleConfig> ruleConfigs = new ArrayList<>();
        Map<String, IntrusionRuleState> overrides = ipsPolicy.getOverridenSignatures();
        if(MapUtils.isNotEmpty(overrides))
        {
            // Copies the keys into a list so Guava can split them into batches of at most
            // MAX_SLICE.
            List<String> ruleList = new ArrayList<>(overrides.keySet());
            // For example, 1200 overridden uuids give batches of 500, 500 and 200, which means
            // three repository calls that all add to ruleConfigs.
            Iterators.partition(ruleList.iterator(), MAX_SLICE).forEachRemaining((ruleListSlice) -> {
                Collection<IntrusionRule> rules = intrusionPolicyRepositorySnort3.getRulesByUuids(ipsPolicy.getUuid(),
                                                                                                  ruleListSlice,
                                                                                                  param);
                // Only rules the repository returns are added, so the result can hold fewer
                // entries than the override map has keys.
                for (IntrusionRule rule : rules)
                {
                    StringBuilder sb = new StringBuilder("Adding for export policy: ");
                    sb.append(ipsPolicy.getName())
                            .append("rule: ")
                            .append(rule.getGid())
                            .append(":")
                            .append(rule.getSid());
                    logger.info(sb.toString());
                    // The state comes from the fetched rule, not from the override map's value for
                    // that uuid.
                    ruleConfigs.add(new IntrusionRuleConfig(rule.getUuid(), rule.getOverrideState(), rule.getName()));
                }
            });
        }
        else
        {
            // Reached when the override map is null or empty; the returned list is then empty.
            logger.info("No rules found");
        }

        return ruleConfigs;
    }

    @Override
    public int getOverriddenSignaturesSize(@NotNull IntrusionPolicy ipsPolicy)
    {
        // A null map counts as 0, which lets the policy handler skip getRuleConfigs.
        return ipsPolicy.getOverridenSignatures() != null ? ipsPolicy.getOverridenSignatures().size() : 0;
    }
}
