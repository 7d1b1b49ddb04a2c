/*
 * Runs tunnel rule database events through the shared access-control rule base. Rule ids are
 * assigned and recycled through the tunnel rule calls of the policy rule id manager.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.TunnelRule;

import org.springframework.stereotype.Component;

@Component
public class TunnelRuleDbEventHandler extends AccessControlRuleDbHandlerBase<TunnelRule> {

    @Override
    protected long assignNextRuleId(RepositoryParam repositoryParam) {
        return policyRuleIdManager.assignNextTunnelRuleId(repositoryParam);
    }

    @Override
    protected boolean recycleRuleId(long ruleId, RepositoryParam repositoryParam) {
        return policyRuleIdManager.recycleTunnelRuleId(ruleId, repositoryParam);
    }

}
