/*
 * Recomputes file policy rule bookkeeping after file rules have been imported, doing all its work
 * in the beforeValidateAllEntities hook; the other three hooks do nothing. It reads the per-policy
 * cache that FileRuleCfgImportHandler fills during import, rewrites the snort-restart and malware
 * rule sets of each affected policy, and saves those policies. It then totals
 * snort-restart-capable rules over active policies and collects the active policies that inspect
 * archives with a positive contained count. Both results overwrite the values on the shared
 * FilePolicySnortRestartCounter. If no file rule reached the cache, nothing is changed.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.FilePolicyRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.utils.FilePolicyUtils;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicySnortRestartCounter;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This global handler updates file policy related properties in post import.
 * FilePolicySnortRestartCounter :
 *  (1) snortRestartCapableFileRuleCount
 *  (2) inspectEnabledFilePoliciesUuidSet
 * FilePolicy :
 *  (3) snortRestartCapableFileRules
 *  (4) malwareLicenseCapableRules
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component
public class FilePolicyCfgImportGlobalHandler implements CfgImportGlobalHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilePolicyCfgImportGlobalHandler.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    FilePolicyRepository filePolicyRepository;

    /**
     * No work at this stage; the same holds for the next two empty hooks.
     */
    @Override
    public void beforeImportAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }

    @Override
    public void afterValidateAllEntitiesSuccess(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }

    @Override
    public void afterValidateAllEntitiesFailure(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

    }

    @Override
    public void beforeValidateAllEntities(CfgImportContext cfgImportContext) throws ConfigImportFailedException {

        LOGGER.info("update file policy related properties in post import  -- START");

        // Keyed by parent file policy UUID. Each value holds three UUID sets under
        // RULES_IMPORTED_KEY, RULES_REQUIRE_SNORT_RESTART_KEY and RULES_REQUIRE_MALWARE_KEY, which
        // FileRuleCfgImportHandler always creates together, so the three gets below find their
        // sets.
        Map<String, Map<String, Set<String>>> fileRuleSnortRestartMalwareCache = (Map<String, Map<String, Set<String>>>) cfgImportContext.getCachedData(FileRuleCfgImportHandler.FILE_RULE_SNORT_RESTART_MALWARE_KEY);
        // Null when no file rule was saved in this import, so the policies and the counter keep
        // their stored values.
        if (fileRuleSnortRestartMalwareCache == null) {
            LOGGER.info("No FileRule is imported.\nUpdate file policy related properties in post import -- END");
            return;
        }

        ConfigImporterParam importerParam = cfgImportContext.getImportParam();

        // Fetched by its fixed UUID and used below without a null check, so this counter entity
        // must already exist in the import's database.
        FilePolicySnortRestartCounter restartCounter =
                configurationEntityRepository.getObjectByUuid(FilePolicySnortRestartCounter.class,
                        "00000007-0000-0000-0000-000000000001", importerParam);

        // Both totals are rebuilt from every active policy and then replace the stored values;
        // they are not increments.
        int snortRestartCount = 0;
        Set<String> filePolicyInspectArchivesSet = new HashSet<>();
        // Get all FilePolicy from sqlite for this import.
        final Collection<FilePolicy> filePolicies = getAllFilePoliciesFromDb(importerParam);

        for (FilePolicy filePolicy : filePolicies) {
            Map<String, Set<String>> fileRuleSnortRestartMalwareMap = fileRuleSnortRestartMalwareCache.get(filePolicy.getUuid());

            // Null for policies with no imported rules; their stored sets are left as they are but
            // are still counted below.
            if (fileRuleSnortRestartMalwareMap != null) {
                // (1) Remove rulesImported from the current set of rules (regardless of their active status)
                // (2) Add new rulesRequireX to the current set of rules

                // It's okay to remove first, then add the set, because there should not be the same rule UUID.
                Set<String> rulesImported = fileRuleSnortRestartMalwareMap.get(FileRuleCfgImportHandler.RULES_IMPORTED_KEY);
                Set<String> newRulesRequireSnortRestart=  fileRuleSnortRestartMalwareMap.get(FileRuleCfgImportHandler.RULES_REQUIRE_SNORT_RESTART_KEY);
                Set<String> newRulesRequireMalware = fileRuleSnortRestartMalwareMap.get(FileRuleCfgImportHandler.RULES_REQUIRE_MALWARE_KEY);

                Set<String> snortRestartCapableFileRules = filePolicy.getSnortRestartCapableFileRules();
                Set<String> malwareLicenseCapableRules = filePolicy.getMalwareLicenseCapableRules();

                // Removing first clears rules that were deleted or changed, and rules that still
                // qualify are then added back. Example: snort set {A,B}, imported {B,C} and
                // require snort restart {C} give {A} after removal and {A,C} after adding.
                for (String ruleUuid : rulesImported) {
                    snortRestartCapableFileRules.remove(ruleUuid);
                    malwareLicenseCapableRules.remove(ruleUuid);
                }

                for (String ruleUuid : newRulesRequireSnortRestart) {
                    snortRestartCapableFileRules.add(ruleUuid);
                }

                for (String ruleUuid : newRulesRequireMalware) {
                    malwareLicenseCapableRules.add(ruleUuid);
                }

                // Saves the policy only when its sets were recomputed, and this includes inactive
                // policies.
                configurationEntityRepository.update(FilePolicy.class, filePolicy, importerParam);
            }

            // Inactive policies are still updated above but left out of both totals.
            if (!FilePolicyUtils.isActiveFilePolicy(filePolicy, filePolicyRepository, importerParam)) {
                // Skip non-active FilePolicy for following processing.
                continue;
            }

            // Counted after the update above; for example, active policies with 2 and 3 such rules
            // give 5.
            snortRestartCount += filePolicy.getSnortRestartCapableFileRules().size();

            // getInspectArchives is a Boolean that may be null, so it is checked before being
            // unboxed.
            if (null != filePolicy.getInspectArchives() && filePolicy.getInspectArchives()
                    && filePolicy.getContainedCount() > 0) {
                filePolicyInspectArchivesSet.add(filePolicy.getUuid());
            }
        }

        restartCounter.setSnortRestartCapableFileRuleCount(snortRestartCount);
        restartCounter.setInspectEnabledFilePoliciesUuidSet(filePolicyInspectArchivesSet);
        // Written even when no policy is active, which stores a count of 0 and an empty set.
        configurationEntityRepository.update(FilePolicySnortRestartCounter.class, restartCounter, importerParam);

        LOGGER.info("update file policy related properties in post import -- end");
    }

    /**
     * Read FilePolicy objects from sqlite db.
     */
    private Collection<FilePolicy> getAllFilePoliciesFromDb(ConfigImporterParam importerParam) {

        final Collection<FilePolicy> filePolicies =
                configurationEntityRepository.getAll(FilePolicy.class, importerParam).getEntities();

        return filePolicies;
    }
}
