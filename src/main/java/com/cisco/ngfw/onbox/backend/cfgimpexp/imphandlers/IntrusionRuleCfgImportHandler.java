/*
 * Checks each imported intrusion rule entry and routes it away from the base importer's own
 * conversion. beforeConvertToSqliteEntry first checks the wrapper and requires a non-empty string
 * name. Entries without a parent name are custom rules: they are checked, registered and passed to
 * CustomIntrusionRuleCfgImporter. Entries with a parent name must have a valid override state and
 * are appended to an SQLite-backed list shared through the import context under
 * "SQLITE_BACKED_RULES". That list is created on first use under tmpPath after any leftover file
 * is deleted, and every path returns false or throws.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;
import com.cisco.ngfw.onbox.models.sru.models.SQLiteBackedIntrusionRule;
import com.cisco.ngfw.utils.SqliteBackedList;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Intrusion rule import handler
 *
 */
@Component
public class IntrusionRuleCfgImportHandler extends ConfigImportHandlerBase<IntrusionRule> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleCfgImportHandler.class);

    @Autowired
    protected CustomIntrusionRuleCfgImporter customIntrusionRuleCfgImporter;

    /**
     * Directory that holds the SQLITE_BACKED_RULES.db file backing the cached rule list.
     */
    @Value("${ConfigImportExport.import.tmp.files}")
    private String tmpPath;

    public boolean beforeConvertToSqliteEntry(Class<? extends IntrusionRule> modelClass, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {

        // Any wrapper validation error becomes an import failure that carries only its message.
        try {
            entityWrapper.validateFields();
        } catch (Exception e) {
            LOGGER.error("Invalid IdEntityWrapper object: " + e.getMessage());
            throw new ConfigImportFailedException(e.getMessage());
        }

        // the rule must have a non-empty string name
        Object obj = entityWrapper.getData().get("name");
        // Any non-string name, such as a number, is rejected the same way as a missing one.
        if ((obj == null) || !(obj instanceof String)) {
            String msg = "Invalid IntrusionRule entry: name is either null or not a String value - " + obj;
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        String ruleName = (String) obj;
        if (StringUtils.isEmpty(ruleName)) {
            String msg = "Invalid IntrusionRule entry: name is empty";
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        String parentName = entityWrapper.getParentName();

        // if there is no parent, it is a custom rule
        if (StringUtils.isEmpty(parentName)) {
            boolean shouldImport = processCustomRuleBeforeConvert(ruleName, jsonNode, entityWrapper, importContext);
            if (shouldImport) {
                //Add custom intrusion rules to SqliteBacked rules list
                customIntrusionRuleCfgImporter.addToSqliteBackedCustomRules(ruleName, jsonNode, entityWrapper, importContext);
            }
            return false;
        }

        IntrusionRuleState override = parseIntrusionRuleState(entityWrapper.getData().get("overrideState"));

        // An override state that is missing or is not an exact enum constant name fails the whole
        // import with VAL.InvalidOverrideStateForRule.
        if (override == null) {
            String message = new MessageData("VAL.InvalidOverrideStateForRule",
                    new String[]{ruleName}).getMessage();
            throw new ConfigImportFailedException(message);
        }

        // Every parented rule in one import goes into this single list, which is created once and
        // then fetched from the context cache.
        @SuppressWarnings("unchecked")
        SqliteBackedList<SQLiteBackedIntrusionRule> rules = (SqliteBackedList<SQLiteBackedIntrusionRule>)
                importContext.getCachedData("SQLITE_BACKED_RULES");

        // Only the first parented rule creates the list; a failed delete of the stale file is
        // logged and creation continues.
        if (rules == null) {
            File dbFile = new File(tmpPath, "SQLITE_BACKED_RULES.db");
            if (dbFile.exists()) {
                boolean success = dbFile.delete();
                if (!success) {
                    LOGGER.error(String.format("error when trying to delete file %s", dbFile.getAbsolutePath()));
                }
            }

            rules = new SqliteBackedList<>(dbFile, true, 100);
            importContext.putCachedData("SQLITE_BACKED_RULES", rules);
        }

        rules.add(new SQLiteBackedIntrusionRule(entityWrapper.getParentName(), ruleName, override));
        return false;
    }

    /**
     * Returns null instead of throwing for null input or for text that does not name an enum
     * constant exactly.
     */
    private IntrusionRuleState parseIntrusionRuleState(Object o) {
        if (o == null) {
            return null;
        }
        try {
            IntrusionRuleState state = IntrusionRuleState.valueOf(o.toString());
            return state;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Runs three stages in order: the custom importer's check, then the base pre-convert
     * processing, and only if both pass, uuid caching. It returns true only when the entry should
     * be added to the custom rules.
     */
    protected boolean processCustomRuleBeforeConvert(String ruleName,
            JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext) throws ConfigImportFailedException {

        boolean shouldImport = customIntrusionRuleCfgImporter.validateCustomRuleBeforeConvert(ruleName, jsonNode, entityWrapper, importContext);
        if (!shouldImport) {
            return false;
        }

        shouldImport = processImportedEntityBeforeConvert(IntrusionRule.class, jsonNode, entityWrapper, importContext);
        if (!shouldImport) {
            return false;
        }

        checkAndCacheImportedUuidsBeforeConvert(IntrusionRule.class, jsonNode, entityWrapper, importContext);

        return true;
    }
}
