/*
 * Keeps a file policy's per-rule bookkeeping in step with a file rule that is about to be written
 * or deleted, and maintains a shared snort-restart counter object. Before each container write,
 * the policy's restart-capable rule set is updated, then the counter is adjusted by comparing the
 * in-memory policy with its stored copy, then the malware-license rule set is updated. The counter
 * step reads the restart-capable set, so it must run after that set is updated. The static
 * predicates isMalwareRequired and isSnortRestartRequired decide set membership from a rule's
 * action and options.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.FilePolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.utils.FilePolicyUtils;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicySnortRestartCounter;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileRuleDbEventHandler implements ContainedObjectDbEventHandler<FilePolicy, FileRule> {

    private static Logger logger = LoggerFactory.getLogger(FileRuleDbEventHandler.class);

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    private FilePolicyRepository filePolicyRepository;

    @Override
    public void beforeContainerDbWriteEvent(FilePolicy containerEntity, FileRule containedEntity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        // Upgrade and import/export requests return here, so neither set nor the counter is
        // touched.
        if (RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT.equals(repositoryParam.getRequestSource())) {
            logger.info("It is a upgrade flow . Skipping ... ");
            return;
        }
        // This must come before the counter step, because that step compares the size of the set
        // this call updates with the size of the stored policy's set.
        checkAndUpdateSnortRestartWarningCapableRulesInFilePolicy(containerEntity, containedEntity, dbEventParams, repositoryParam);

        checkAndUpdateSnortRestartWarning(containerEntity, dbEventParams, repositoryParam);
        checkAndUpdateMalwareLicenseCapableInFilePolicy(containerEntity, containedEntity, dbEventParams, repositoryParam);
    }

    private void checkAndUpdateMalwareLicenseCapableInFilePolicy(FilePolicy containerEntity, FileRule containedEntity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // A null set is treated as empty, so the first rule needing a license starts a new set.
        Set<String> containerMalwareLicenseCommitedOrDeployed = containerEntity.getMalwareLicenseCapableRules();

        if (null == containerMalwareLicenseCommitedOrDeployed) {
            containerMalwareLicenseCommitedOrDeployed = new HashSet<>();
        }
        boolean malwareRequired = false;
        // On delete the rule's UUID is only dropped. Otherwise it is dropped and re-added only if
        // the rule still needs a license, so changing a rule from MALWARE_BLOCK to DETECT_FILES
        // with no stored files takes it out of the set.
        if (DbEventParams.DbEventType.DEL_CONTAINED.equals(dbEventParams.getDbEventType())) {

            containerMalwareLicenseCommitedOrDeployed.remove(containedEntity.getUuid());
        } else {
            // Removing before the conditional add gives the same result whether or not the UUID
            // was already present.
            containerMalwareLicenseCommitedOrDeployed.remove(containedEntity.getUuid());
            malwareRequired = isMalwareRequired(containedEntity);
            if (malwareRequired) {
                containerMalwareLicenseCommitedOrDeployed.add(containedEntity.getUuid());
            }
            containerEntity.setMalwareLicenseCapableRules(containerMalwareLicenseCommitedOrDeployed);
            logger.info(
                    "Malware License Required status for File rule with name " + containedEntity.getUuid() + " belonging to File Policy " + containerEntity.getUuid() + " is " + malwareRequired);
        }

    }

    /**
     * default is false
     * 
     * @return - return 'true' if a malware license is required - return 'false' if
     *               a malware license is NOT required.
     */
    public static boolean isMalwareRequired(FileRule fileRule) {
        boolean malwareRequired = false;

        // BLOCK_FILES and DETECT_FILES need a license only when Utils.anyNonEmpty finds
        // stored-file settings. Both malware actions always need one, and every other action
        // yields false.
        switch (fileRule.getRuleAction()) {
        case BLOCK_FILES:
        case DETECT_FILES:
            malwareRequired = Utils.anyNonEmpty(fileRule.getStoreFiles());
            break;
        case MALWARE_BLOCK:
        case MALWARE_CLOUD_LOOKUP:
            malwareRequired = true;
            break;
        default:
            break;
        }

        return malwareRequired;
    }

    private void checkAndUpdateSnortRestartWarningCapableRulesInFilePolicy(FilePolicy containerEntity, FileRule containedEntity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        // As with the malware set, a null set is replaced by an empty one.
        Set<String> containerSnortRestartCommitedOrDeployed = containerEntity.getSnortRestartCapableFileRules();
        if (null == containerSnortRestartCommitedOrDeployed) {
            containerSnortRestartCommitedOrDeployed = new HashSet<>();
        }
        boolean snortRestartRequired = false;
        logger.info("Inside checkAndUpdateSnortRestartWarningCapableRulesInFilePolicy and DBEventType is " + dbEventParams.getDbEventType());
        if (DbEventParams.DbEventType.DEL_CONTAINED.equals(dbEventParams.getDbEventType())) {
            containerSnortRestartCommitedOrDeployed.remove(containedEntity.getUuid());
        } else {
            logger.info("Inside checkAndUpdateSnortRestartWarningCapableRulesInFilePolicy and DBEventType and inside ELSE ");
            containerSnortRestartCommitedOrDeployed.remove(containedEntity.getUuid());

            // The updated set is written back through the setter, so the counter step sees the new
            // size.
            snortRestartRequired = isSnortRestartRequired(containedEntity);

            if (snortRestartRequired) {
                containerSnortRestartCommitedOrDeployed.add(containedEntity.getUuid());
            }

            containerEntity.setSnortRestartCapableFileRules(containerSnortRestartCommitedOrDeployed);
            logger.info(
                    "Snort Restart status for File rule with name " + containedEntity.getUuid() + " belonging to File Policy " + containerEntity.getUuid() + " is " + snortRestartRequired);
        }

    }

    /**
     * default is false
     * 
     * @return - return 'true' is snort restart required - return 'false' if
     *               snort restart is NOT required.
     */
    public static boolean isSnortRestartRequired(FileRule fileRule) {

        boolean snortRestartRequired = false;
        // This differs from the license check. Malware actions force a restart only when
        // stored-file settings or malware analysis options are non-empty, so MALWARE_BLOCK with
        // neither of them gives false here but true for the license.
        switch (fileRule.getRuleAction()) {
        case BLOCK_FILES:
        case DETECT_FILES:
            snortRestartRequired = Utils.anyNonEmpty(fileRule.getStoreFiles());
            break;
        case MALWARE_BLOCK:
        case MALWARE_CLOUD_LOOKUP:
            snortRestartRequired = Utils.anyNonEmpty(fileRule.getStoreFiles(), fileRule.getMalwareAnalysisOptions());
            break;
        default:
            break;

        }
        return snortRestartRequired;
    }

    /**
     * This method updates Snort Restart Counter
     */
    private void checkAndUpdateSnortRestartWarning(FilePolicy entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        // The counter is a single object fetched by a fixed UUID through the same repository
        // parameters as the write.
        final FilePolicySnortRestartCounter restartCounter = configurationEntityRepository
                .getObjectByUuid(FilePolicySnortRestartCounter.class, "00000007-0000-0000-0000-000000000001", repositoryParam);

        logger.info("The restart  counter is  " + restartCounter);

        // With no counter, or no restart-capable set on the policy, nothing is changed and only
        // the warning and null message are logged.
        if (null != restartCounter && null != entity.getSnortRestartCapableFileRules()) {
            logger.info("The restart  counter  value is   " + restartCounter.getSnortRestartCapableFileRuleCount());
            Set<String> filePolicyInspectArchivesSet = restartCounter.getInspectEnabledFilePoliciesUuidSet();
            // This is the policy as currently stored, the baseline for the change; if none is
            // found the counter is left alone.
            FilePolicy commitedOrDeployedObject = configurationEntityRepository.getObjectByUuid(FilePolicy.class, entity.getUuid(), repositoryParam);
            if (null == commitedOrDeployedObject) {
                return;
            }
            // The difference is new size minus stored size; for example, 3 capable rules in memory
            // against 2 stored gives +1, and a null stored set counts as 0.
            Integer counterValDifference = 0;
            if (commitedOrDeployedObject.getSnortRestartCapableFileRules() != null) {
                counterValDifference = entity.getSnortRestartCapableFileRules().size() - commitedOrDeployedObject.getSnortRestartCapableFileRules().size();
            } else {
                counterValDifference = entity.getSnortRestartCapableFileRules().size();
            }
            // The counter is touched only when the capable-rule count changed, the
            // inspect-archives setting changed, or the policy went from no rules to some or back,
            // and then only if FilePolicyUtils reports the policy active.
            if ((counterValDifference != 0 || commitedOrDeployedObject.getInspectArchives() != entity.getInspectArchives()
                    || commitedOrDeployedObject.getContainedCount() == 0 && entity.getContainedCount() > 0
                    || commitedOrDeployedObject.getContainedCount() > 0 && entity.getContainedCount() == 0)
                    && FilePolicyUtils.isActiveFilePolicy(entity, filePolicyRepository, repositoryParam)) {
                // The difference may be negative, so removing a capable rule lowers the shared
                // count.
                restartCounter.setSnortRestartCapableFileRuleCount(restartCounter.getSnortRestartCapableFileRuleCount() + counterValDifference);
                // The inspect-enabled set holds a policy's UUID only while it inspects archives
                // and has at least one rule; otherwise the UUID is removed.
                if (entity.getInspectArchives() && entity.getContainedCount() > 0) {
                    filePolicyInspectArchivesSet.add(entity.getUuid());
                } else {
                    filePolicyInspectArchivesSet.remove(entity.getUuid());
                }
                restartCounter.setInspectEnabledFilePoliciesUuidSet(filePolicyInspectArchivesSet);
                // The changed counter is persisted here; the policy itself is not saved by this
                // method.
                configurationEntityRepository.update(FilePolicySnortRestartCounter.class, restartCounter, repositoryParam);
            }
            return;
        } else {
            logger.warn("restart counter is not found , skipped the processing. Ignore if this is a test environment");
        }

        // Only reached when the counter or the policy's set was missing, since the other branch
        // returns.
        logger.info("The restart  counter is null . ");

    }

}
