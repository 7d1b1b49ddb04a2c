/*
 * Checks a file-policy rule before it is created, updated or deleted, collecting problems as
 * MessageData entries in one list rather than throwing. Create and update run the same chain of
 * checks into a shared list and differ only in the system-defined check: create looks at the
 * incoming flag and the parent policy UUID, while update also reloads the stored rule. Delete runs
 * only the system-defined check. At startup it also registers a license check with the access-rule
 * validator, so contained access rules carrying a file policy are checked against the license map
 * held in the cache. The file-type checks query the repository for file types and categories
 * matching filters built from the rule's action, direction and malware analysis options, then
 * compare names.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.ContainerEntityService;
import com.cisco.ngfw.onbox.backend.validators.helpers.CommonRules;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.filepolicy.FileRule;
import com.cisco.ngfw.onbox.models.filepolicy.FileType;
import com.cisco.ngfw.onbox.models.filepolicy.FileTypeCategory;
import com.cisco.ngfw.onbox.models.filepolicy.enums.ApplicationProtocols;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileDirection;
import com.cisco.ngfw.onbox.models.filepolicy.enums.FileRuleActionType;
import com.cisco.ngfw.onbox.models.filepolicy.enums.MalwareAnalysisOptions;
import com.cisco.ngfw.onbox.models.filepolicy.enums.MalwareCapabilities;
import com.cisco.ngfw.onbox.models.filepolicy.enums.StoreFiles;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileRuleValidator extends ConfigEntityValidator<FileRule> {

    @Autowired
    CommonRules commonRules;

    @Autowired
    ContainerEntityRepository containerEntityRepository;

    @Autowired
    ContainerEntityService containerEntityService;

    @Autowired
    private NGFWCache cache;

    @Autowired
    AccessRuleValidator accessRuleValidator;

    /**
     * Field name used in every direction FilterCriteria built by validateFileTypeCategory.
     */
    private final String direction = "direction";
    private static final String FILE_TYPES_FILE_TYPE_CATEGORIES = "fileTypes/fileTypeCategories";
    private static final String LOCATION = "name";

    /**
     * Passed as the offending-bean argument of every MessageData created here; it is always null.
     */
    private final Object offendingBean = null;

    /**
     * Runs after injection, so accessRuleValidator is available for registration before any
     * validation happens.
     */
    @PostConstruct
    void initialize() {
        // The same license check is used for both CREATE_CONTAINED and EDIT_CONTAINED on access
        // rules.
        accessRuleValidator.register(ActionType.CREATE_CONTAINED, this::validateLicenseForAcRule);
        accessRuleValidator.register(ActionType.EDIT_CONTAINED, this::validateLicenseForAcRule);
    }

    /**
     * Access rules without a file policy yield an empty list. A missing THREAT entry adds one
     * message. A missing MALWARE entry adds another only when the policy has at least one
     * malware-license-capable rule. For example, with neither license and a policy holding two
     * such rules, both messages are returned. With THREAT present, MALWARE absent and no such
     * rules, the list is empty.
     */
    private List<MessageData> validateLicenseForAcRule(AccessRule accessRule, ValidationContext validationContext) {
        List<MessageData> constraintViolations = new ArrayList<>();
        if (accessRule.getFilePolicy() != null) {
            // A license counts as held only when the cached map has a non-null entry for its type.
            Map<LicenseType, License> licenses = (Map) cache.getKey("license");
            if (licenses.get(LicenseType.THREAT) == null || licenses.get(LicenseType.MALWARE) == null) {
                if (licenses.get(LicenseType.THREAT) == null) {
                    MessageData violationData = new MessageData("VAL.invalidThreatLicenseForFilePolicy", "accessRule", offendingBean);
                    constraintViolations.add(violationData);
                }
                if (licenses.get(LicenseType.MALWARE) == null && accessRule.getFilePolicy().getMalwareLicenseCapableRules().size() > 0) {
                    MessageData violationData = new MessageData("VAL.invalidMalwareLicenseForFilePolicy", "accessRule", offendingBean);
                    constraintViolations.add(violationData);
                    return constraintViolations;
                }
            }
        }
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, FileRule entity, ValidationContext context) {
        // Every check appends to this one list, so a single request can report several violations
        // at once.
        List<MessageData> constraintViolations = new ArrayList<>(1);
        validateCreateOrDeleteSystemDefinedFileRule(entity, constraintViolations, context);
        validateDuplicateFileRule(entity, constraintViolations, context);
        validateRuleAction(entity, constraintViolations);
        validateStoreFiles(entity, constraintViolations);
        validateResetTrue(entity, constraintViolations);
        validateDirectionOfTransfer(entity, constraintViolations);
        validateFileTypeCategory(entity, constraintViolations);
        validateLicense(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, FileRule entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        // Unlike create, update does not check the parent policy UUID; it compares the stored and
        // incoming system-defined flags instead.
        validateUpdateSystemDefinedFileRule(entity, constraintViolations, context);
        validateDuplicateFileRule(entity, constraintViolations, context);
        validateRuleAction(entity, constraintViolations);
        validateStoreFiles(entity, constraintViolations);
        validateResetTrue(entity, constraintViolations);
        validateDirectionOfTransfer(entity, constraintViolations);
        validateFileTypeCategory(entity, constraintViolations);
        validateLicense(entity, constraintViolations);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, FileRule entity, ValidationContext context) {
        ArrayList<MessageData> constraintViolations = new ArrayList<>();
        validateCreateOrDeleteSystemDefinedFileRule(entity, constraintViolations, context);
        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDependentChange(FileRule entity, ConfigEntity target, String relName,
            int traversalDepth, ValidationContext context) {
        return null;
    }

    /*
    * DETECT_FILES and BLOCK_FILES should not contain any MalwareAnalysisOptions
     */
    private void validateRuleAction(FileRule entity, List<MessageData> constraintViolations) {
        // Any non-empty option set triggers the message for these two actions, whatever options it
        // holds.
        if (entity.getRuleAction().equals(FileRuleActionType.DETECT_FILES) || entity.getRuleAction().equals(FileRuleActionType.BLOCK_FILES)) {
            if (entity.getMalwareAnalysisOptions().size() > 0) {
                MessageData violationData = new MessageData("VAL.invalidRuleActionWithMalwareAnalysis", "ruleAction", offendingBean);
                constraintViolations.add(violationData);
            }
        }
    }

    /**
     * Returns at once when both licenses are present; otherwise THREAT and MALWARE are judged
     * separately, so both messages can be added.
     */
    private void validateLicense(FileRule entity, List<MessageData> constraintViolations) {
        Map<LicenseType, License> licenses = (Map) cache.getKey("license");
        Boolean malware = licenses.get(LicenseType.MALWARE) != null;
        Boolean threat = licenses.get(LicenseType.THREAT) != null;
        if (threat && malware) {
            return;
        }
        if (!threat) {
            MessageData violationData = new MessageData("VAL.invalidThreatLicenseForFileRule", "fileRule", offendingBean);
            constraintViolations.add(violationData);
        }
        // Because && binds tighter than ||, the StoreFiles.ALL condition applies only to
        // DETECT_FILES and BLOCK_FILES. Without a MALWARE license, BLOCK_FILES with an empty store
        // set passes, but MALWARE_BLOCK or MALWARE_CLOUD_LOOKUP is flagged whatever its store set
        // holds.
        if (!malware && ((entity.getRuleAction().equals(FileRuleActionType.DETECT_FILES) || entity.getRuleAction().equals(FileRuleActionType.BLOCK_FILES)) && entity.getStoreFiles()
                .contains(StoreFiles.ALL) || entity.getRuleAction().equals(FileRuleActionType.MALWARE_BLOCK) || entity.getRuleAction().equals(FileRuleActionType.MALWARE_CLOUD_LOOKUP))) {
            MessageData violationData = new MessageData("VAL.invalidMalwareLicenseForFileRule", "fileRule", offendingBean);
            constraintViolations.add(violationData);
        }
    }

    private void validateStoreFiles(FileRule entity, List<MessageData> constraintViolations) {
        FileRuleActionType ruleAction = entity.getRuleAction();
        // A non-empty store set is accepted only for MALWARE_BLOCK, MALWARE_CLOUD_LOOKUP, or when
        // it contains ALL. For example, DETECT_FILES with a set holding ALL passes, but
        // DETECT_FILES with a non-empty set lacking ALL is flagged. An empty set always passes.
        if (entity.getStoreFiles().size() != 0 && ruleAction != FileRuleActionType.MALWARE_BLOCK && ruleAction != FileRuleActionType.MALWARE_CLOUD_LOOKUP && !entity.getStoreFiles()
                .contains(StoreFiles.ALL)) {
            constraintViolations.add(new MessageData("VAL.storeFilesWithRuleAction", "storeFiles", offendingBean));
        }
    }

    /**
     * System-defined File Rules must not be created or deleted via rest client.
     * In the predefined File Policies (fixed UUIDs below), creating and deleting rules via rest client is not allowed.
     *
     * @param entity
     * @param constraintViolations
     * @param context
     */
    private void validateCreateOrDeleteSystemDefinedFileRule(FileRule entity, List<MessageData> constraintViolations, ValidationContext context) {
        String parentFilePolicyUUID = context.getParentUuid();
        // Only REST_CLIENT requests are checked. Short-circuit evaluation means the parent UUID is
        // compared only when the entity is not flagged system-defined.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT) && (entity.getIsSystemDefined() || parentFilePolicyUUID.equals("83a906d8-ebf2-4594-b34d-4f88516e7650") || parentFilePolicyUUID.equals("bf8b32a2-7f47-11e5-b36f-4ad0763818b0"))) {
            constraintViolations.add(new MessageData("VAL.systemDefinedObject", "isSystemDefined", offendingBean));
        }
    }

    /**
     * Check whether a system defined object is modified via rest client
     *
     * @param entity
     * @param constraintViolations
     * @param context
     */
    private void validateUpdateSystemDefinedFileRule(FileRule entity, List<MessageData> constraintViolations, ValidationContext context) {
        // The stored rule is read with an INTERNAL request source and an empty user name, not the
        // caller's parameters.
        RepositoryParam repositoryParam = new RepositoryParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        FileRule storedFileRule = configurationEntityRepository.getObjectByUuid(FileRule.class, entity.getUuid(), repositoryParam);
        // Checking the stored flag as well as the incoming one means a REST update cannot get past
        // this check by sending isSystemDefined as false.
        if (context.getParam().isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT) && (storedFileRule.getIsSystemDefined() || entity.getIsSystemDefined())) {
            constraintViolations.add(new MessageData("VAL.systemDefinedObject", "isSystemDefined", offendingBean));
        }
    }

    private void validateResetTrue(FileRule fileRule, List<MessageData> constraintViolations) {
        FileRuleActionType ruleAction = fileRule.getRuleAction();
        // Reset may not be true with DETECT_FILES or MALWARE_CLOUD_LOOKUP; any other action allows
        // it.
        if (fileRule.getReset() && (ruleAction.equals(FileRuleActionType.DETECT_FILES) || ruleAction.equals(FileRuleActionType.MALWARE_CLOUD_LOOKUP))) {
            MessageData messageData = new MessageData("VAL.resetCannotBeTrueWithRuleAction", "reset", offendingBean);
            constraintViolations.add(messageData);
        }
    }

    private void validateDirectionOfTransfer(FileRule fileRule, List<MessageData> constraintViolations) {
        ApplicationProtocols applicationProtocols = fileRule.getApplicationProtocols();
        FileDirection fileDirection = fileRule.getDirectionOfTransfer();
        // SMTP must be UPLOAD, and IMAP or POP3 must be DOWNLOAD. Other protocols accept any
        // direction, and the two checks are independent.
        if (applicationProtocols.equals(ApplicationProtocols.SMTP) && !fileDirection.equals(FileDirection.UPLOAD)) {
            constraintViolations.add(new MessageData("VAL.invalidApplicationProtocolForUpload", "direction", offendingBean));
        }
        if ((applicationProtocols.equals(ApplicationProtocols.IMAP) || applicationProtocols.equals(ApplicationProtocols.POP3)) && !fileDirection.equals(FileDirection.DOWNLOAD)) {
            constraintViolations.add(new MessageData("VAL.invalidApplicationProtocolForDownload", "direction", offendingBean));
        }
    }

    /**
     * Requires at least one file type or category. It then accepts the rule if the malware
     * capability checks pass, if all selected file types are valid, or if any selected category is
     * valid. Otherwise it adds one generic message.
     */
    private void validateFileTypeCategory(FileRule fileRule, List<MessageData> constraintViolations) {
        FileRuleActionType ruleAction = fileRule.getRuleAction();
        FileDirection fileDirection = fileRule.getDirectionOfTransfer();
        HashSet<MalwareAnalysisOptions> malwareAnalysisOptions = fileRule.getMalwareAnalysisOptions();
        SortedSet<FileType> fileTypes = fileRule.getFileTypes();
        SortedSet<FileTypeCategory> fileTypeCategories = fileRule.getFileTypeCategories();
        if (fileTypes.isEmpty() && fileTypeCategories.isEmpty()) {
            MessageData messageData = new MessageData("VAL.fileTypeAndFileTypeCategoryCannotBeNullAtOnce", FILE_TYPES_FILE_TYPE_CATEGORIES, offendingBean);
            constraintViolations.add(messageData);
            return;
        }
        FilterCriteria directionFilter;
        // Non-malware actions with UPLOAD use a filter value listing both UPLOAD and DOWNLOAD.
        // Every other case, including the malware actions in either direction, filters on DOWNLOAD
        // only.
        if (!ruleAction.equals(FileRuleActionType.MALWARE_BLOCK) && !ruleAction.equals(FileRuleActionType.MALWARE_CLOUD_LOOKUP)) {
            if (fileDirection.equals(FileDirection.UPLOAD)) {
                directionFilter = new FilterCriteria(direction, "UPLOAD,DOWNLOAD", ":");
            } else {
                directionFilter = new FilterCriteria(direction, "DOWNLOAD", ":");
            }
        } else {
            directionFilter = new FilterCriteria(direction, "DOWNLOAD", ":");
        }
        FilterCriteria ruleactionFilter = new FilterCriteria("ruleaction", ruleAction.toString(), ":");
        List<String> validFileTypes;
        List<String> validFileTypeCategories;
        if (!malwareAnalysisOptions.isEmpty()) {
            // Builds a comma-separated capability list, each entry followed by a comma, in the
            // HashSet's iteration order. SPERO is written as the SPERO_ANALYSIS capability text,
            // while other options use their own toString.
            String filterMalwareAnalysisOptions = "";
            for (MalwareAnalysisOptions malwareAnalysisOption : malwareAnalysisOptions) {
                if (malwareAnalysisOption.equals(MalwareAnalysisOptions.SPERO)) {
                    filterMalwareAnalysisOptions = filterMalwareAnalysisOptions.concat(MalwareCapabilities.SPERO_ANALYSIS.toString().concat(","));
                } else {
                    filterMalwareAnalysisOptions = filterMalwareAnalysisOptions.concat(malwareAnalysisOption.toString().concat(","));
                }
            }
            FilterCriteria malwarecapabilitiesFilter = new FilterCriteria("malwarecapabilities", filterMalwareAnalysisOptions, ":");
            // With options present, the valid names must match the action, the direction and the
            // capability list together.
            validFileTypes = getAllFileTypeObject(ruleactionFilter, directionFilter, malwarecapabilitiesFilter);
            validFileTypeCategories = getAllFileTypeCategoryObjects(ruleactionFilter, directionFilter, malwarecapabilitiesFilter);
        } else {
            validFileTypes = getAllFileTypeObject(ruleactionFilter, directionFilter);
            validFileTypeCategories = getAllFileTypeCategoryObjects(ruleactionFilter, directionFilter);
        }
        List<String> fileTypeNames = new ArrayList<>();
        for (FileType fileType : fileTypes) {
            fileTypeNames.add(fileType.getName());
        }
        List<String> fileTypeCategoryNames = new ArrayList<>();
        for (FileTypeCategory fileTypeCategory : fileTypeCategories) {
            fileTypeCategoryNames.add(fileTypeCategory.getName());
        }
        boolean validSpero = true;
        boolean validLocalMalware = true;
        // The Spero lookup filters on the capability alone, ignoring action and direction. It
        // passes when at least one selected type or category name is in the result. On failure it
        // returns at once, so no local-malware or generic message follows.
        if (!malwareAnalysisOptions.isEmpty() && malwareAnalysisOptions.contains(MalwareAnalysisOptions.SPERO)) {
            FilterCriteria sperosFilter = new FilterCriteria("malwarecapabilities", MalwareCapabilities.SPERO_ANALYSIS.toString(), ":");
            List<String> validSperoFileTypes = getAllFileTypeObject(sperosFilter);
            List<String> validSperoFileTypeCategorys = getAllFileTypeCategoryObjects(sperosFilter);
            validSpero = checkMalwareAnalysis(fileTypeNames, validSperoFileTypes) || checkMalwareAnalysis(fileTypeCategoryNames, validSperoFileTypeCategorys);
            if (!validSpero) {
                MessageData messageData = new MessageData("VAL.msexeFileTypeShouldBeAddedForSperoAnalysis", FILE_TYPES_FILE_TYPE_CATEGORIES, offendingBean);
                constraintViolations.add(messageData);
                return;
            }
        }
        // Same pattern as the Spero check, filtering on the LOCAL_MALWARE_ANALYSIS capability
        // text. It also returns early on failure.
        if (!malwareAnalysisOptions.isEmpty() && malwareAnalysisOptions.contains(MalwareAnalysisOptions.LOCAL_MALWARE_ANALYSIS)) {
            FilterCriteria localMalwareFilter = new FilterCriteria("malwarecapabilities", MalwareAnalysisOptions.LOCAL_MALWARE_ANALYSIS.toString(), ":");
            List<String> validLocalMalwareFileTypes = getAllFileTypeObject(localMalwareFilter);
            List<String> validLocalMalwareFileTypeCategorys = getAllFileTypeCategoryObjects(localMalwareFilter);
            validLocalMalware = checkMalwareAnalysis(fileTypeNames, validLocalMalwareFileTypes) || checkMalwareAnalysis(fileTypeCategoryNames, validLocalMalwareFileTypeCategorys);
            if (!validLocalMalware) {
                MessageData messageData = new MessageData("VAL.noSupportedFileTypeForLocalMalwareAnalysis", FILE_TYPES_FILE_TYPE_CATEGORIES, offendingBean);
                constraintViolations.add(messageData);
                return;
            }
        }
        // When options exist and neither capability check failed, the rule is accepted without
        // consulting the action/direction-filtered lists. An option other than SPERO or
        // LOCAL_MALWARE_ANALYSIS leaves both flags true and reaches this return.
        if (!malwareAnalysisOptions.isEmpty() && (validSpero && validLocalMalware)) {
            return;
        }
        // File types pass only if every selected name is valid: with {A, B} selected and only A
        // valid, this fails and the categories are tried. An empty file-type selection skips
        // straight to the categories.
        if (!fileTypeNames.isEmpty() && validFileTypes.containsAll(fileTypeNames)) {
            return;
        }
        // Unlike file types, one valid category is enough to accept the rule.
        for (FileTypeCategory fileTypeCategory : fileTypeCategories) {
            if (validFileTypeCategories.contains(fileTypeCategory.getName())) {
                return;
            }
        }
        MessageData messageData = new MessageData("VAL.invalidFileTypeAndFileTypeCategory", FILE_TYPES_FILE_TYPE_CATEGORIES, offendingBean);
        constraintViolations.add(messageData);
    }

    /**
     * Returns true on the first valid name found in the user's list; an empty validList gives
     * false.
     */
    private Boolean checkMalwareAnalysis(List<String> userList, List<String> validList) {
        for (String validName : validList) {
            if (userList.contains(validName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All criteria go into one repository query with an empty user name, and the matching FileType
     * names are returned in the repository's order.
     */
    private List<String> getAllFileTypeObject(FilterCriteria... filterCriteria) {
        final List<FilterCriteria> filterCriteriaList = Arrays.asList(filterCriteria);
        final RepositoryParam param = new RepositoryParam().userName("");
        param.setFilterCriterias(filterCriteriaList);
        final EntityList<FileType> entityList = configurationEntityRepository.getAll(FileType.class, param);
        List<String> entityNames = new ArrayList<>();
        for (FileType fileType : entityList.getEntities()) {
            entityNames.add(fileType.getName());
        }
        return entityNames;
    }

    /**
     * Same query as getAllFileTypeObject, but for FileTypeCategory entities.
     */
    private List<String> getAllFileTypeCategoryObjects(FilterCriteria... filterCriteria) {
        final List<FilterCriteria> filterCriteriaList = Arrays.asList(filterCriteria);
        final RepositoryParam param = new RepositoryParam().userName("");
        param.setFilterCriterias(filterCriteriaList);
        final EntityList<FileTypeCategory> entityList = configurationEntityRepository.getAll(FileTypeCategory.class, param);
        List<String> entityNames = new ArrayList<>();
        for (FileTypeCategory fileTypeCategory : entityList.getEntities()) {
            entityNames.add(fileTypeCategory.getName());
        }
        return entityNames;
    }

    private void validateDuplicateFileRule(FileRule fileRule, List<MessageData> constraintViolations, ValidationContext context) {
        // The name is trimmed before the duplicate lookup, so names differing only in surrounding
        // spaces compare equal. The rule's own UUID is passed along. A null or empty result adds
        // nothing.
        List<MessageData> testNameViolations = commonRules.checkForDuplicateName(FileRule.class, fileRule.getName().trim(), fileRule.getUuid(), context);
        if (testNameViolations != null && testNameViolations.size() > 0) {
            constraintViolations.addAll(testNameViolations);
        }
    }

}
