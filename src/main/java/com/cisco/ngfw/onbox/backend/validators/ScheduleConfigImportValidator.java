/*
 * Validates a scheduled configuration-import job when it is created, appending its own messages
 * after those of the inherited job-execution checks. validateCreate runs three checks in order on
 * one shared message list, none stopping the next: file name length, the import input and exclude
 * matchers, and whether an import job already exists. The length check is the static helper from
 * ScheduleConfigExportValidator, here with a limit of 255 rather than the export's 60.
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
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;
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
public class ScheduleConfigImportValidator extends JobExecutionImmediateValidator<ScheduleConfigImport> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleConfigImportValidator.class);

    /**
     * Used by checkDuplicateJob to count stored import jobs.
     */
    protected ManagementEntityRepository managementEntityRepository;
    protected IdEntityClassNameUtil idEntityClassNameUtil;

    @Autowired
    public ScheduleConfigImportValidator(ManagementEntityRepository managementEntityRepository,
            IdEntityClassNameUtil idEntityClassNameUtil) {
        this.managementEntityRepository = managementEntityRepository;
        this.idEntityClassNameUtil = idEntityClassNameUtil;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, ScheduleConfigImport entity,
            ManagementEntityValidationContext context) {

        List<MessageData> msgs = new ArrayList<>();

        // Call super classes validators
        List<MessageData> superMsgs = super.validateCreate(action, entity, context);
        // Parent messages lead the list; a null or empty parent result adds nothing.
        if (superMsgs != null && superMsgs.size() > 0) {
            msgs.addAll(superMsgs);
        }

        // An sse: prefix is not counted, so a prefixed name may be 259 characters in total; a null
        // or empty name is not checked here but by checkImportFields.
        ScheduleConfigExportValidator.checkLengthOfDiskFileName(entity.getDiskFileName(), msgs, 255, entity);
        checkImportFields(action, entity, context, msgs);
        checkDuplicateJob(action, entity, context, msgs);

        return msgs;
    }

    /* ------------------------------------------------------
     * ------------- CHECKERS --------------------------------
     * ------------------------------------------------------ */

    private void checkImportFields(ActionType action, ScheduleConfigImport entity,
            ManagementEntityValidationContext context, List<MessageData> msgs) {

        // at least one of diskFileName or inputEntities is required
        if (StringUtils.isEmpty(entity.getDiskFileName())
                && (entity.getInputEntities() == null || entity.getInputEntities().isEmpty())) {

            // Reached when the file name is null or empty and inputEntities is null or empty;
            // supplying either one is enough. The message is attached to diskFileName.
            LOGGER.info("Validation failed - both diskFileName and inputEntities are null or empty");
            MessageData msgData = new MessageData(
                    "VAL.cfgImpEmptyConfigInput", "diskFileName", entity);
            msgs.add(msgData);
        }

        // Exclude matchers are checked only when the list is non-empty; this block mirrors
        // checkExcludeEntities in the export validator and uses the same message keys.
        if ( entity.getExcludeEntities() != null && entity.getExcludeEntities().size() > 0 ) {

            Set<String> excludeUuids = new HashSet<>();
            Set<String> excludeTypes = new HashSet<>();
            Set<String> excludeNames = new HashSet<>();
            Set<String> otherItems = new HashSet<>();
            // Entries are split into the sets passed by position (types, names, uuids, then
            // unclassified items); names and uuids are not checked further here.
            CfgImpExpDataUtils.parseTypeNameIdValues(entity.getExcludeEntities(),
                    excludeTypes, excludeNames, excludeUuids, otherItems);

            // Every unclassified entry is an error, listed together in one message joined with a
            // comma and space.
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
            // A type is unknown when the leaf-class lookup by type or alias returns null or an
            // empty set; all unknown types go into one message, in HashSet order.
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
     * Allows at most one stored import job at creation: CREATE fails when the repository already
     * holds any ScheduleConfigImport; other actions never get this message.
     */
    private void checkDuplicateJob(ActionType action,
                                      ScheduleConfigImport entity,
                                      ManagementEntityValidationContext context,
                                      List<MessageData> msgs) {

        EntityList<ScheduleConfigImport> schedules = managementEntityRepository.getAll(
                ScheduleConfigImport.class,
                ConfigurationEntityRepository.NO_SORT,
                -1L,
                -1L,
                new RepositoryParam());

        // only one import-job can be created thus CREATE action with any existing import job triggers error
        if( ActionType.CREATE == action && schedules != null && schedules.getCount() > 0) {
            // A null list counts as no existing job. The message points at importType.
            LOGGER.info("Validation failed: cannot create new import-job with existing job count: {}", schedules.getCount());
            MessageData msgData = new MessageData(
                    "VAL.cfgImpDuplicateImportJob", "importType", entity);
            msgs.add(msgData);
        }
    }
}
