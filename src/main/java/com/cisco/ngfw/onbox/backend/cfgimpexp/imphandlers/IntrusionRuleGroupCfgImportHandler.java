/*
 * Handles IntrusionRuleGroup entries during configuration import in two stages. First,
 * beforeConvertToSqliteEntry validates each entry and sorts it by parent name. An entry with a
 * parent is a predefined group with an override security level: it is added to a SqliteBackedList
 * kept in the import context under SQLITE_BACKED_GROUPS and is not converted further. An entry
 * without a parent is a custom group: it must pass the Snort3, system-defined and childGroups
 * checks and then the base-class import checks. Second, beforeSaveSanitizedEntity applies each
 * converted row's create, edit or delete action through IntrusionRuleGroupRepository.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportEntityWrapper;
import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.ConfigFileDataUtils;
import com.cisco.ngfw.onbox.backend.repositories.IntrusionRuleGroupRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.enums.SecurityLevel;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.models.sru.models.SQLiteBackedIntrusionGroup;
import com.cisco.ngfw.utils.SqliteBackedList;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleGroupCfgImportHandler extends ConfigImportHandlerBase<IntrusionRuleGroup> {

    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleGroupCfgImportHandler.class);

    @Autowired
    protected SnortRepository snortRepository;
    @Autowired
    protected IntrusionRuleGroupRepository intrusionRuleGroupRepository;

    /**
     * Directory, taken from configuration, where the temporary SQLite file for predefined groups
     * is created.
     */
    @Value("${ConfigImportExport.import.tmp.files}")
    private String tmpPath;

    public boolean beforeConvertToSqliteEntry(Class<? extends IntrusionRuleGroup> modelClass,
                                              JsonNode jsonNode,
                                              ImportEntityWrapper entityWrapper,
                                              CfgImportContext importContext) throws ConfigImportFailedException {
        try {
            // Any validation failure is wrapped in ConfigImportFailedException with the same
            // message.
            entityWrapper.validateFields();
        } catch (Exception e) {
            LOGGER.error("Invalid IdEntityWrapper entry for IntrusionRuleGroup object: " + e.getMessage());
            throw new ConfigImportFailedException(e.getMessage());
        }

        Object nameObj = entityWrapper.getData().get("name");
        // Non-string name values are accepted through toString. A null or empty name stops the
        // import.
        String groupName = (nameObj == null) ? null : nameObj.toString();
        if (StringUtils.isEmpty(groupName)) {
            String msg = "Invalid IntrusionRuleGroup entry: name is empty";
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        String parentName = entityWrapper.getParentName();

        // An empty parentName means this is a custom rule group
        if (StringUtils.isEmpty(parentName)) {
            return processCustomRuleGroupBeforeConvert(groupName, jsonNode, entityWrapper, importContext);
        }

        // A missing or unrecognised overrideSecurityLevel yields null, and the import is stopped
        // with the VAL.InvalidSecurityLevelForRuleGroup message for this group name.
        SecurityLevel securityLevel = parseSecurityLevel(entityWrapper.getData().get("overrideSecurityLevel"));
        if (securityLevel == null) {
            String message = new MessageData("VAL.InvalidSecurityLevelForRuleGroup",
                    new String[] {groupName}).getMessage();
            throw new ConfigImportFailedException(message);
        }

        // The first predefined group in an import creates the list and stores it in the context.
        // Later entries reuse the same list.
        SqliteBackedList<SQLiteBackedIntrusionGroup> groups = (SqliteBackedList<SQLiteBackedIntrusionGroup>)
                importContext.getCachedData("SQLITE_BACKED_GROUPS");
        if (groups == null) {
            File dbFile = new File(tmpPath, "SQLITE_BACKED_GROUPS.db");
            // A file left from an earlier run is deleted so the new list starts from a fresh file.
            // A failed delete is only logged, and the import goes on.
            if (dbFile.exists()) {
                boolean success = dbFile.delete();
                if (!success) {
                    LOGGER.error(String.format("error when trying to delete file %s", dbFile.getAbsolutePath()));
                }
            }

            groups = new SqliteBackedList<>(dbFile, true, 100);
            importContext.putCachedData("SQLITE_BACKED_GROUPS", groups);
        }

        groups.add(new SQLiteBackedIntrusionGroup(entityWrapper.getParentName(),
                groupName, securityLevel));
        // Predefined groups go only into the SQLite-backed list. Returning false keeps them from
        // being converted like custom groups.
        return false;
    }

    private SecurityLevel parseSecurityLevel(Object rawSecLevel) {
        if (rawSecLevel == null) {
            return null;
        }

        try {
            // valueOf matches the exact, case-sensitive enum constant name.
            return SecurityLevel.valueOf(rawSecLevel.toString());
        } catch (IllegalArgumentException e) {
            // Unknown security level, treated as missing
        }

        return null;
    }

    protected boolean processCustomRuleGroupBeforeConvert(String groupName, JsonNode jsonNode,
            ImportEntityWrapper entityWrapper, CfgImportContext importContext)
                    throws ConfigImportFailedException {
        // The Snort3 check runs before any other custom-group check, so a disabled Snort3 fails
        // every custom group.
        if (!snortRepository.isSnort3Enabled()) {
            // We only import custom rule group if Snort3 is enabled
            String msg = String.format("Cannot import custom IntrusionRuleGroup '%s' as Snort3 is not currently enabled",
                    groupName);
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        Object isSystemDefinedObj = entityWrapper.getData().get("isSystemDefined");
        // Any casing of true counts as true, and a missing value counts as false.
        boolean isSystemDefined = (isSystemDefinedObj == null) ? false :
                ("true".equalsIgnoreCase(isSystemDefinedObj.toString()));

        // System-defined custom groups are skipped without error.
        if (isSystemDefined) {
            LOGGER.info("Skip importing IntrusionRuleGroup as isSystemDefined is true: name={}", groupName);
            return false;
        }

        // Save the objects to database if (isSystemDefined == false) && (childGroups is empty)
        Object childGroupsObj = entityWrapper.getData().get("childGroups");
        if (childGroupsObj != null) {
            boolean isEmpty = true;
            // Emptiness is checked only for a Collection or an Object array. Any other non-null
            // value is left as empty and passes.
            if (childGroupsObj instanceof Collection) {
                isEmpty = ((Collection<?>)childGroupsObj).isEmpty();
            } else if (childGroupsObj.getClass().isArray()) {
                isEmpty = ((Object[])childGroupsObj).length == 0;
            }

            if (!isEmpty) {
                String msg = String.format("Invalid custom IntrusionRuleGroup entry (name=%s): " +
                        "childGroups is not empty", groupName);
                LOGGER.error(msg);
                throw new ConfigImportFailedException(msg);
            }
        }

        // The base class decides whether the entry is imported. If it declines, the uuid caching
        // below is skipped.
        boolean shouldImport = processImportedEntityBeforeConvert(IntrusionRuleGroup.class, jsonNode,
                entityWrapper, importContext);
        if (!shouldImport) {
            return false;
        }

        // The importedEntry is a custom rule group that should be imported
        checkAndCacheImportedUuidsBeforeConvert(IntrusionRuleGroup.class, jsonNode, entityWrapper, importContext);
        return true;
    }

    /**
     * Checks if the entity should be validated before its saved.
     *
     * @return True if the entity should be validated before saving.
     */
    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return true;
    }

    /**
     * We will save the {@link IntrusionRuleGroup} only (pre-defined rule groups with security levels will not be
     * saved).
     *
     * @param importedEntity Sanitized entity.
     * @param importContext  The context for the import job.
     * @param entityRow entity row.
     * @return false
     * @throws ConfigImportFailedException if the saving process fails
     */
    @Override
    public boolean beforeSaveSanitizedEntity(IntrusionRuleGroup importedEntity,
                                             CfgImportContext importContext,
                                             SqliteDbHandlerBase.EntityRow entityRow)
                                             throws ConfigImportFailedException {

        if (shouldValidateSanitizedEntityBeforeSave()) {
            validateSanitizedEntityBeforeSave(importedEntity, importContext, entityRow);
        }

        // The row action is compared case-insensitively with the enum constant names. For example,
        // create matches CREATE.
        if (ConfigFileDataUtils.TextRowActionType.CREATE.name().equalsIgnoreCase(entityRow.action)) {
            IntrusionRuleGroup retVal = intrusionRuleGroupRepository.create(importedEntity,
                    (RepositoryParam) importContext.getImportParam());
            // The created node id is stored in the import context under the group uuid. Edit
            // stores it the same way.
            importContext.getUuidToNodeIdMap().put(retVal.getUuid(), retVal.getNodeId());
        } else if (ConfigFileDataUtils.TextRowActionType.EDIT.name().equalsIgnoreCase(entityRow.action)) {
            IntrusionRuleGroup retVal = intrusionRuleGroupRepository.update(importedEntity,
                    (RepositoryParam) importContext.getImportParam());
            importContext.getUuidToNodeIdMap().put(retVal.getUuid(), retVal.getNodeId());
        } else if (entityRow.isDeleteAction()) {
            // Deletion is by uuid, and no id mapping is recorded.
            intrusionRuleGroupRepository.delete(importedEntity.getUuid(),
                    (RepositoryParam) importContext.getImportParam());
        } else {
            // Any other action stops the import with ConfigImportFailedException.
            String msg = String.format("Unknown action with IntrusionRuleGroup(name=%s): %s",
                    importedEntity.getName(), entityRow.action);
            LOGGER.error(msg);
            throw new ConfigImportFailedException(msg);
        }

        // Every path that does not throw returns false after the repository has done the save
        // itself.
        return false;
    }
}
