/*
 * Handles tunnel rules with the inherited access-control rule logic. Rule ids come from the
 * tunnel-specific counters of the shared rule id manager, and released ids are recycled into those
 * same counters.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.TunnelPolicy;
import com.cisco.ngfw.onbox.models.TunnelRule;

import org.springframework.stereotype.Component;

@Component
public class TunnelRuleDbEventHandler extends
        AccessControlRuleDbHandlerBase<TunnelPolicy, TunnelRule> {
    @Override
    protected long assignNextRuleId(RepositoryParam repositoryParam) {
        return policyRuleIdManager.assignNextTunnelRuleId(repositoryParam);
    }

    @Override
    protected boolean recycleRuleId(long ruleId, RepositoryParam repositoryParam) {
        return policyRuleIdManager.recycleTunnelRuleId(ruleId, repositoryParam);
    }

    /**
     * This override does nothing, so writing the containing tunnel policy triggers none of the
     * inherited per-rule processing for its rules.
     */
    @Override
    public void beforeContainerDbWriteEvent(TunnelPolicy containerEntity,
                                            TunnelRule containedEntity, DbEventParams dbEventParams,
                                            RepositoryParam repositoryParam) {
        //nothing to do
    }
}
