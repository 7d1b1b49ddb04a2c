/*
 * Builds the Snort2 list of rule overrides straight from the relations the policy holds, with no
 * repository lookup. Each relation becomes a config holding its rule's uuid and name plus the
 * relation's own rule state.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleConfig;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class IntrusionRuleOverrideExportHandlerImplSnort2 implements IntrusionRuleOverrideExportHandler
{
    /**
     * gets all the rules overriden in an Intrusion Policy for snort2
     *
     * @return a list of rules, and their overriden states
     */
    @Override
    public List<IntrusionRuleConfig> getRuleConfigs(@NotNull IntrusionPolicy ipsPolicy)
    {
        // There is no null check here; the policy handler calls this only after
        // getOverriddenSignaturesSize returns a nonzero count.
        Set<IntrusionRuleRelation> overrides = ipsPolicy.getOverriddenRules();
        List<IntrusionRuleConfig> ruleConfigs = new ArrayList<>(overrides.size());
        for (IntrusionRuleRelation ruleOverride : overrides)
        {
            // The state is taken from the relation, which means the state of the same rule can
            // differ between policies.
            ruleConfigs.add(new IntrusionRuleConfig(ruleOverride.getRule().getUuid(),
                                                    ruleOverride.getRuleState(),
                                                    ruleOverride.getRule().getName()));
        }
        return ruleConfigs;
    }

    @Override
    public int getOverriddenSignaturesSize(@NotNull IntrusionPolicy ipsPolicy)
    {
        // A null set counts as 0, so callers that check this first avoid the null dereference in
        // getRuleConfigs.
        return ipsPolicy.getOverriddenRules() != null ? ipsPolicy.getOverriddenRules().size() : 0;
    }
}
