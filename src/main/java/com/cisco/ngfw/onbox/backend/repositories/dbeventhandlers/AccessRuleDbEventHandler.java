/*
 * Adds access-rule bookkeeping on a single FilePolicySnortRestartCounter entity to the inherited
 * rule-ID handling. Before each access rule write, the base create, edit or delete ID logic runs
 * first. Then, unless the request comes from HA sync or upgrade, the handler compares the incoming
 * rule with its stored copy. It adjusts the counter's running count of snort-restart-capable file
 * rules and its set of archive-inspecting file policy UUIDs, then saves the counter.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicySnortRestartCounter;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DbEvent handler for AccessRule config entity
 */
@Component
public class AccessRuleDbEventHandler extends AccessControlRuleDbHandlerBase<AccessRule> {

    /**
     * Loads the counter and the stored copy of the rule, and saves the updated counter.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private static Logger logger = LoggerFactory.getLogger(AccessRuleDbEventHandler.class);


    @Override
    protected long assignNextRuleId(RepositoryParam repositoryParam) {
        // IDs come from and return to the access-rule pool of PolicyRuleIdManager.
        return policyRuleIdManager.assignNextAccessRuleId(repositoryParam);
    }

    @Override
    protected boolean recycleRuleId(long ruleId, RepositoryParam repositoryParam) {
        return policyRuleIdManager.recycleAccessRuleId(ruleId, repositoryParam);
    }

    @Override
    public void beforeDbWriteEvent(AccessRule entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Runs first so the rule ID is settled even when the bookkeeping below is skipped.
        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);
        //Skip the snort restart bookkeeping for the HA sync importer.
        if (repositoryParam instanceof HAImporterParam) {
            logger.info("HA-Sync happening: AccessRuleDbEventHandler beforeDbWriteEvent() method is skipped.");
            return;
        }
        //Skip the snort restart bookkeeping for the upgrade flow.
        if (RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT.equals(repositoryParam.getRequestSource())) {
            logger.info("It is upgrade flow. Skipping ... ");
            return;
        }
        checkAndUpdateSnortRestartWarningForFilePolicy(entity, dbEventParams, repositoryParam);
    }

    private void checkAndUpdateSnortRestartWarningForFilePolicy(AccessRule entity, DbEventParams dbEventParams,
                                                                RepositoryParam repositoryParam) {

        // The counter is one entity found by a fixed UUID; every access rule write reads and
        // rewrites it, so its count is a running total across all rules.
        FilePolicySnortRestartCounter restartCounter
                = configurationEntityRepository.getObjectByUuid(FilePolicySnortRestartCounter.class,
                "00000007-0000-0000-0000-000000000001", repositoryParam);

        // With no counter, nothing is changed or saved.
        if (null == restartCounter) {
            logger.warn("restart counter is not found , skipped the processing. Ignore if this is a test environment");
            return;
        }

        // The set is changed in place and set back on the counter before the final update.
        Set<String> enabledInspectArchFP = restartCounter.getInspectEnabledFilePoliciesUuidSet();

        //access rule deleted: drop the counts of its file policy
        if (DbEventParams.DbEventType.DEL.equals(dbEventParams.getDbEventType()) ||
                DbEventParams.DbEventType.DEL_CONTAINED.equals(dbEventParams.getDbEventType())) {
            // DEL_CONTAINED is handled here like DEL, though the base class gives it no ID
            // handling. A deleted rule with no file policy changes nothing but still saves the
            // counter.
            if (entity.getFilePolicy() != null) {
                if (null != entity.getFilePolicy().getSnortRestartCapableFileRules()) {
                    // Example: counter 10, file policy with 3 restart-capable rules, result 7.
                    restartCounter.setSnortRestartCapableFileRuleCount
                            (restartCounter.getSnortRestartCapableFileRuleCount()
                                    - entity.getFilePolicy().getSnortRestartCapableFileRules().size());
                }

                if (entity.getFilePolicy().getInspectArchives()) {
                    enabledInspectArchFP.remove(entity.getFilePolicy().getUuid());
                }
            }
        } else {
            // The stored copy is read before this write lands; null means the rule is not stored
            // yet, which is how a new rule is told apart from an edit here, not by event type.
            AccessRule accessRuleDeployed = configurationEntityRepository.
                    getObjectByUuid(AccessRule.class, entity.getUuid(), repositoryParam);
            // This runs for new and edited rules alike; a set ignores a UUID that is already
            // present, so re-saving the same rule adds nothing twice.
            if ((entity.getFilePolicy() != null) && (entity.getFilePolicy().getInspectArchives()) &&
                    entity.getFilePolicy().getContainedCount() > 0) {
                enabledInspectArchFP.add(entity.getFilePolicy().getUuid());
            }
            if (null == accessRuleDeployed) {
                // For a new rule the policy's restart-capable rules are added in full: counter 10
                // plus 3 gives 13.
                if (entity.getFilePolicy() != null && entity.getFilePolicy().getSnortRestartCapableFileRules() != null) {
                    restartCounter.setSnortRestartCapableFileRuleCount(restartCounter.getSnortRestartCapableFileRuleCount()
                            + entity.getFilePolicy().getSnortRestartCapableFileRules().size());
                }
            } else {
                //file policy deleted by accessRule
                if (accessRuleDeployed.getFilePolicy() != null && null == entity.getFilePolicy()) {
                    // Removing a file policy from a stored rule subtracts the stored policy's
                    // count.
                    if (accessRuleDeployed.getFilePolicy().getSnortRestartCapableFileRules() != null) {
                        restartCounter.setSnortRestartCapableFileRuleCount(restartCounter.getSnortRestartCapableFileRuleCount()
                                - accessRuleDeployed.getFilePolicy().getSnortRestartCapableFileRules().size());
                    }
                    //the removed file policy no longer counts as inspecting archives
                    if (accessRuleDeployed.getFilePolicy().getInspectArchives()) {
                        enabledInspectArchFP.remove(accessRuleDeployed.getFilePolicy().getUuid());
                    }
                    //file policy added by accessRule
                } else if (null == accessRuleDeployed.getFilePolicy() && entity.getFilePolicy() != null) {
                    if (entity.getFilePolicy().getSnortRestartCapableFileRules() != null) {
                        restartCounter.setSnortRestartCapableFileRuleCount(restartCounter.getSnortRestartCapableFileRuleCount()
                                + entity.getFilePolicy().getSnortRestartCapableFileRules().size());
                    }
                    //file policy edited by accessRule
                } else if (accessRuleDeployed.getFilePolicy() != null && entity.getFilePolicy() != null &&
                        !accessRuleDeployed.getFilePolicy().getUuid().equals(entity.getFilePolicy().getUuid())) {
                    // A swap to a different policy applies the difference, counting a missing rule
                    // list as zero: 10 + 1 - 4 = 7. If both policies share a UUID, no branch
                    // matches and the count stays, even if that policy's rules changed.
                    int commitedFPRestartRulesCount = entity.getFilePolicy().getSnortRestartCapableFileRules() != null
                            ? entity.getFilePolicy().getSnortRestartCapableFileRules().size() : 0;
                    int deployedFPRestartRulesCount = accessRuleDeployed.getFilePolicy().getSnortRestartCapableFileRules() != null
                            ? accessRuleDeployed.getFilePolicy().getSnortRestartCapableFileRules().size() : 0;
                    restartCounter.setSnortRestartCapableFileRuleCount(restartCounter.getSnortRestartCapableFileRuleCount()
                            + commitedFPRestartRulesCount - deployedFPRestartRulesCount);
                    //the replaced file policy no longer counts as inspecting archives
                    if (accessRuleDeployed.getFilePolicy().getInspectArchives()) {
                        enabledInspectArchFP.remove(accessRuleDeployed.getFilePolicy().getUuid());
                    }
                }
            }
        }
        // Reached on every path past the null check, so the counter is saved even when nothing in
        // it changed.
        restartCounter.setInspectEnabledFilePoliciesUuidSet(enabledInspectArchFP);
        configurationEntityRepository.update(FilePolicySnortRestartCounter.class, restartCounter, repositoryParam);
    }
}
