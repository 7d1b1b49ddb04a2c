/*
 * Validates a scheduled configuration-export job when it is created, adding to the messages
 * produced by the inherited job-execution checks. validateCreate runs five checks in a fixed
 * sequence, each appending its own MessageData to one shared list, so one request can report
 * several problems and no check stops the ones after it. The checks cover the encryption key, the
 * disk file name length, the entityIds selection, the excludeEntities matchers and whether an
 * export job already exists. The file-name length check is static so the import validator reuses
 * it with its own limit.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.cfgimpexp.utils.CfgImpExpDataUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.util.IdEntityClassNameUtil;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduleConfigExportValidator extends JobExecutionImmediateValidator<ScheduleConfigExport> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleConfigExportValidator.class);
    /**
     * Field names attached to validation messages, so each error points at diskFileName or
     * encryptionKey on the entity.
     */
    protected static final String DISKFILENAME = "diskFileName";
    protected static final String ENCRYPTIONKEY = "encryptionKey";

    /**
     * Queried by checkDuplicateJob to count existing export jobs.
     */
    protected ManagementEntityRepository managementEntityRepository;
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    @Autowired
    public ScheduleConfigExportValidator(ManagementEntityRepository managementEntityRepository,
            IdEntityClassNameUtil idEntityClassNameUtil) {
        this.managementEntityRepository = managementEntityRepository;
        this.idEntityClassNameUtil = idEntityClassNameUtil;
    }

    /**
     * Returns every message collected, parent messages included; an empty list means no check
     * found a problem.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, ScheduleConfigExport entity,
            ManagementEntityValidationContext context) {
        List<MessageData> msgs = new ArrayList<>();

        // Call super classes validators
        List<MessageData> superMsgs = super.validateCreate(action, entity, context);
        // Parent messages go in first, so they lead the returned list; a null or empty parent
        // result adds nothing.
        if (superMsgs != null && superMsgs.size() > 0) {
            msgs.addAll(superMsgs);
        }

        checkEncryptionKey(entity, msgs);
        // Export names may hold at most 60 characters, not counting a leading sse: prefix.
        checkLengthOfDiskFileName(entity.getDiskFileName(), msgs, 60, entity);
        checkExportFields(action, entity, context, msgs);
        checkExcludeEntities(action, entity, context, msgs);
        checkDuplicateJob(action, entity, context, msgs);

        return msgs;
    }

    /* ------------------------------------------------------
     * ------------- CHECKERS --------------------------------
     * ------------------------------------------------------ */

    private void checkEncryptionKey(ScheduleConfigExport entity, List<MessageData> msgs) {

        // Confirm that either encryptionKey is provided or -no-encryption flag is set
        if ((null == entity.getDoNotEncrypt() || (!entity.getDoNotEncrypt())) && (null == entity.getEncryptionKey()
                || StringUtils.isEmpty(entity.getEncryptionKey().getEncryptedString()))) {
            // The key is required unless doNotEncrypt is explicitly true, since a null flag counts
            // as false. For example doNotEncrypt null with a key whose encrypted string is empty
            // yields this message, while doNotEncrypt true never does, whatever the key.
            msgs.add(new MessageData("VAL.cfgExpEmptyEncryptionKey", ENCRYPTIONKEY, entity));
        }
    }


    /**
     * Adds a VAL.stringTooLong message for diskFileName when the name is longer than maxLength; a
     * null or empty name passes here. Static and protected so ScheduleConfigImportValidator can
     * call it with its own limit and entity.
     */
    protected static void checkLengthOfDiskFileName(String diskFileName,
                                                    List<MessageData> msgs,
                                                    int maxLength,
                                                    Object scheduleEntity) {

        if ( StringUtils.isEmpty(diskFileName) ){
            return;
        }
        // Only the part after an sse: prefix is measured. With maxLength 60, sse: followed by 60
        // characters (64 in total) passes, but sse: followed by 61 fails, and the message still
        // quotes the full original name.
        String fileNameToValidate = diskFileName.startsWith("sse:") ? diskFileName.substring("sse:".length()) : diskFileName;
        if (fileNameToValidate.length() > maxLength) {
            msgs.add(new MessageData(
                "VAL.stringTooLong",
                DISKFILENAME,
                scheduleEntity,
                new String[]{diskFileName, String.valueOf(maxLength)}));
        }
    }


    /**
     * Checks the export selection in entityIds: a partial export must name something, and every
     * type matcher must resolve to a known model type.
     */
    private void checkExportFields(ActionType action, ScheduleConfigExport entity,
            ManagementEntityValidationContext context, List<MessageData> msgs) {

        Set<String> startEntityUuids = new HashSet<>();
        Set<String> startEntityTypes = new HashSet<>();
        Set<String> startEntityNames = new HashSet<>();
        Set<String> otherItems = new HashSet<>();
        // The entries are split into the sets passed by position (types, names, uuids, then
        // unclassified items), which the code below reads back.
        CfgImpExpDataUtils.parseTypeNameIdValues(entity.getEntityIds(),
                startEntityTypes, startEntityNames, startEntityUuids, otherItems);
        // for export purposes treat 'otherItems' as extra uuids
        startEntityUuids.addAll(otherItems);

        // Because unclassified items were merged into the uuid set just above, an entityIds list
        // holding only such items still counts as non-empty here. An empty selection is rejected
        // only for PARTIAL_EXPORT; other export types accept it.
        if (startEntityUuids.isEmpty()
                && startEntityTypes.isEmpty()
                && startEntityNames.isEmpty()
                && entity.getConfigExportType() == ScheduleConfigExport.ConfigExportType.PARTIAL_EXPORT) {

            LOGGER.info("Validation failed: empty entityIds with exportType=PARTIAL_EXPORT");
            MessageData msgData = new MessageData(
                    "VAL.cfgExpEmptyEntityIds", "entityIds", entity);
            msgs.add(msgData);
        }

        List<String> wrongTypes = new ArrayList<>();
        // A type string is wrong when no leaf model class is found for it by type or alias,
        // whether the lookup returns null or an empty set.
        for (String typeStr : startEntityTypes) {
            Set<Class<? extends IdEntity>> modelClasses = IdEntityClassNameUtil.getLeafClassesByTypeOrAlias(typeStr);
            if ( modelClasses == null || modelClasses.isEmpty()) {
                wrongTypes.add(typeStr);
            }
        }
        // All unknown types go into one message, joined with a comma and space; their order
        // follows the HashSet and is not fixed.
        if (wrongTypes.size() > 0) {
            String wrongTypesStr = String.join(", ", wrongTypes);
            LOGGER.info("Validation failed: invalid object types in entityIds: {}", wrongTypesStr);
            MessageData msgData = new MessageData(
                    "VAL.cfgExpInvalidObjTypesInEntityIds", "entityIds", entity, new String[]{wrongTypesStr});
            msgs.add(msgData);
        }
    }


    /**
     * Validates excludeEntities matchers; a null or empty list skips every check. The same logic
     * appears in the import validator's checkImportFields.
     */
    private void checkExcludeEntities(ActionType action, ScheduleConfigExport entity,
            ManagementEntityValidationContext context, List<MessageData> msgs) {

        if ( entity.getExcludeEntities() != null && entity.getExcludeEntities().size() > 0 ) {

            Set<String> excludeUuids = new HashSet<>();
            Set<String> excludeTypes = new HashSet<>();
            Set<String> excludeNames = new HashSet<>();
            Set<String> otherItems = new HashSet<>();
            CfgImpExpDataUtils.parseTypeNameIdValues(entity.getExcludeEntities(),
                    excludeTypes, excludeNames, excludeUuids, otherItems);

            // Unlike entityIds, where unclassified items are kept as uuids, any unclassified
            // exclude matcher is an error, all reported in one message.
            if ( otherItems.size() > 0 ) {
                String wrongItems = String.join(", ", otherItems);
                LOGGER.info("Validation failed: invalid match-string in exclude-entities: {}", wrongItems);
                MessageData msgData = new MessageData(
                        "VAL.cfgImpInvalidExcludeEntitiesMatchers", "excludeEntities",
                        entity, new String[]{wrongItems});
                msgs.add(msgData);
            }

            // Check that every typeStr match exists as observable object type
            List<String> wrongTypes = new ArrayList<>();
            for (String typeStr : excludeTypes) {
                Set<Class<? extends IdEntity>> modelClasses = IdEntityClassNameUtil.getLeafClassesByTypeOrAlias(typeStr);
                if ( modelClasses == null || modelClasses.isEmpty()) {
                    wrongTypes.add(typeStr);
                }
            }
            if (wrongTypes.size() > 0) {
                String wrongTypesStr = String.join(", ", wrongTypes);
                LOGGER.info("Validation failed: invalid object types in excludeEntities: {}", wrongTypesStr);
                MessageData msgData = new MessageData(
                        "VAL.cfgImpInvalidObjTypesInExcludeEntities", "excludeEntities", entity, new String[]{wrongTypesStr});
                msgs.add(msgData);
            }
        }

    }

    /**
     * Rejects creating an export job when any ScheduleConfigExport already exists; for any other
     * action the fetched list is ignored.
     */
    private void checkDuplicateJob(ActionType action,
                                      ScheduleConfigExport entity,
                                      ManagementEntityValidationContext context,
                                      List<MessageData> msgs) {

        EntityList<ScheduleConfigExport> schedules = managementEntityRepository.getAll(
                ScheduleConfigExport.class,
                ConfigurationEntityRepository.NO_SORT,
                -1L,
                -1L,
                new RepositoryParam());

        // only one export-job can be created thus CREATE action with any existing export job triggers error
        if( ActionType.CREATE == action && schedules != null && schedules.getCount() > 0) {
            // Fires only for CREATE with a count above zero; a null list from the repository adds
            // no message. The message is tied to the exportType field.
            LOGGER.info("Validation failed: cannot create new export-job with existing job count: {}", schedules.getCount());
            MessageData msgData = new MessageData(
                    "VAL.cfgExpDuplicateExportJob", "exportType", entity);
            msgs.add(msgData);
        }
    }
}
