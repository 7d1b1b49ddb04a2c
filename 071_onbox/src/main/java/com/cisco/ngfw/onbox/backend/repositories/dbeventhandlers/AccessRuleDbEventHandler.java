/*
 * Binds the rule handler base to access rules inside access policies. New ids are drawn from the
 * access rule pool in PolicyRuleIdManager, and ids are returned to that pool.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.AccessRule;

import org.springframework.stereotype.Component;

@Component
public class AccessRuleDbEventHandler extends AccessControlRuleDbHandlerBase<AccessPolicy, AccessRule> {

  
    /**
     * The container write hook is overridden to do nothing.
     */
    @Override
    public void beforeContainerDbWriteEvent(AccessPolicy containerEntity, AccessRule containedEntity,
            DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // no-op
    }

    @Override
    protected long assignNextRuleId(RepositoryParam repositoryParam) {
        // This id is what beforeCreateRule and beforeEditRule set on the rule.
        return policyRuleIdManager.assignNextAccessRuleId(repositoryParam);
    }
    
    @Override
    protected boolean recycleRuleId(long ruleId, RepositoryParam repositoryParam) {
        // Called only for client deletes of rules that have an id.
        return policyRuleIdManager.recycleAccessRuleId(ruleId, repositoryParam);
    }

}
