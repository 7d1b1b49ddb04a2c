package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.FileRuleDbEventHandler;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Collect data check if a file rule need snort restart or need malware license and other info during import.
 */
@Component
public class FileRuleCfgImportHandler extends ContainedObjectCfgImportHandlerBase<FileRule> {
    private static Logger logger = LoggerFactory.getLogger(FileRuleCfgImportHandler.class);

    public static final String FILE_RULE_SNORT_RESTART_MALWARE_KEY =
            "fileRuleSnortRestartMalware";

    public static final String RULES_REQUIRE_MALWARE_KEY = "rulesRequireMalware";

    public static final String RULES_REQUIRE_SNORT_RESTART_KEY = "rulesRequireSnortRestart";

    public static final String RULES_IMPORTED_KEY = "rulesImported";

    /**
     * Records, per parent file policy, which rules were imported and which need malware or a snort
     * restart, for FilePolicyCfgImportGlobalHandler.
     */
    @Override
    public void afterSaveSanitizedEntity(FileRule fileRule,
                                         ActionType action, CfgImportContext importContext,
                                         SqliteDbHandlerBase.EntityRow entityRow) throws ConfigImportFailedException {
        // Get related file policy uuid.
        Map<String, String> paramMap = entityRow.getParamMap();

        if(paramMap == null) {
            String msg = "paramMap is missing for file rule " + fileRule.getName() + "-" + fileRule.getUuid();
            logger.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        // The parent policy uuid comes from the row parameters and keys the cache.
        String parentUuid = paramMap.get("parentId");
        if (StringUtils.isBlank(parentUuid)) {
            String msg = "parent id is missing for file rule " + fileRule.getName() + "-" + fileRule.getUuid();
            logger.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        // Get cache object from global CfgImportContext.
        Object fileRuleCache = importContext.getCachedData(FILE_RULE_SNORT_RESTART_MALWARE_KEY);

        Map<String, Map<String, Set<String>>> fileRuleSnortRestartMalwareCache = null;
        // The cache is created lazily by the first file rule and shared through the import
        // context.
        if (fileRuleCache == null) {
            // If cache object is not created yet, create a new map and store it to global CfgImportContext.
            fileRuleSnortRestartMalwareCache = initFileRuleCache();
            importContext.putCachedData(FILE_RULE_SNORT_RESTART_MALWARE_KEY, fileRuleSnortRestartMalwareCache);
        } else {
            fileRuleSnortRestartMalwareCache = (Map<String, Map<String, Set<String>>>) fileRuleCache;
        }

        // Get file rule object info map for entity's related parent uuid from cache.
        Map<String, Set<String>> fileRuleSnortRestartMalwareMap = fileRuleSnortRestartMalwareCache.get(parentUuid);
        // Each new parent gets all three sets, so the get calls below never return null.
        if (fileRuleSnortRestartMalwareMap == null) {
            // If it is not in cache, init a new map to store rules.
            fileRuleSnortRestartMalwareMap = initFileRuleSnortRestartMalwareMap();
            // Updated cache object.
            fileRuleSnortRestartMalwareCache.put(parentUuid, fileRuleSnortRestartMalwareMap);
        }

        // The old rules that belong to this parent are being imported and should be removed from the current set of
        // rules.
        fileRuleSnortRestartMalwareMap.get(RULES_IMPORTED_KEY).add(fileRule.getUuid());

        // Deleted rules are recorded only as imported, which removes them from the policy sets.
        if (entityRow.isDeleteAction()) {
            // This rule will soon be deleted from the DB, so no need to perform other checks.
            return;
        }

        if (FileRuleDbEventHandler.isMalwareRequired(fileRule)) {
            fileRuleSnortRestartMalwareMap.get(RULES_REQUIRE_MALWARE_KEY).add(fileRule.getUuid());
        }

        if (FileRuleDbEventHandler.isSnortRestartRequired(fileRule)) {
            fileRuleSnortRestartMalwareMap.get(RULES_REQUIRE_SNORT_RESTART_KEY).add(fileRule.getUuid());
        }

        // A deleted rule returns before this call, so the superclass step never runs for it.
        super.afterSaveSanitizedEntity(fileRule, action, importContext, entityRow);
    }

    private Map<String, Set<String>> initFileRuleSnortRestartMalwareMap() {
        Map<String, Set<String>> fileRuleCache = new  HashMap<>();
        fileRuleCache.put(RULES_REQUIRE_MALWARE_KEY, new HashSet<>());
        fileRuleCache.put(RULES_REQUIRE_SNORT_RESTART_KEY, new HashSet<>());
        fileRuleCache.put(RULES_IMPORTED_KEY, new HashSet<>());
        return fileRuleCache;
    }

    private Map<String, Map<String, Set<String>>> initFileRuleCache() {
        return new  HashMap<>();
    }
}
