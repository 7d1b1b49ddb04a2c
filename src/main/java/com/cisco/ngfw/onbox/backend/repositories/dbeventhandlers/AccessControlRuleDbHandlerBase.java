/*
 * Routes pre-write events for rule entities by event type to create, edit and delete hooks that
 * keep each rule's numeric rule ID assigned. Subclasses decide where IDs are drawn from and
 * returned to; the access rule handler does so through the injected PolicyRuleIdManager.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.PolicyRuleIdManager;
import com.cisco.ngfw.onbox.models.FTDRuleBase;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AccessControlRuleDbHandlerBase<T extends FTDRuleBase> implements ConfigEntityDbEventHandler<T> {

    /**
     * Injected here for subclasses to use when implementing the two abstract ID methods.
     */
    @Autowired
    PolicyRuleIdManager policyRuleIdManager;

    @Override
    public void beforeDbWriteEvent(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        // Event types other than CREATE, EDIT and DEL fall through with no ID change.
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeCreateRule(entity, repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeEditRule(entity, repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.DEL) {
            beforeDeleteRule(entity, repositoryParam);
        }
    }

    protected void beforeCreateRule(T acRule, RepositoryParam repositoryParam) {
        // REST and import/export creates always get a fresh ID, even when the rule carries one.
        // Other sources keep a positive ID and get a new one only for null, zero or negative.
        // Example: a rule with ID 5 from REST gets a new ID, from another source it keeps 5.
        boolean assignRuleId =
                repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                        RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT) ||
                                acRule.getRuleId() == null || acRule.getRuleId() <= 0;
        if (assignRuleId) {
            long nextId = assignNextRuleId(repositoryParam);
            acRule.setRuleId(new Long(nextId));
        }
    }

    protected void beforeEditRule(T acRule, RepositoryParam repositoryParam) {
        // Edits keep any positive ID and only fill in a missing or non-positive one, whatever the
        // request source.
        if (acRule.getRuleId() != null && acRule.getRuleId() > 0) {
            return;
        }
        long nextId = assignNextRuleId(repositoryParam);
        acRule.setRuleId(new Long(nextId));
    }

    protected void beforeDeleteRule(T acRule, RepositoryParam repositoryParam) {
        // A rule that never had an ID has nothing to give back.
        if (acRule.getRuleId() == null) {
            return;
        }
        // Only REST and import/export deletes return the ID for reuse; the boolean result of
        // recycling is ignored.
        if (repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            recycleRuleId(acRule.getRuleId(), repositoryParam);
        }
    }

    /**
     * Returns the ID to store on a rule that needs one.
     */
    protected abstract long assignNextRuleId(RepositoryParam repositoryParam);

    /**
     * Gives a deleted rule's ID back to the pool; callers here ignore the result.
     */
    protected abstract boolean recycleRuleId(long ruleId, RepositoryParam repositoryParam);
}
