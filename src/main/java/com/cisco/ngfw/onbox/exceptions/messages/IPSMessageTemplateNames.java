/*
 * Message template keys that IPS validation, snort toggle, package download and rule import code
 * pass when reporting errors or results, so callers use a constant instead of repeating the key
 * text. As interface fields they are implicitly public static final strings, usable directly or by
 * implementing the interface. The string value, not the constant name, is the key, and the two do
 * not always agree: some values add words such as Snort2, start with a lowercase letter after the
 * prefix, or are spelled differently from the name, so any lookup must use the value exactly as
 * written.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface IPSMessageTemplateNames {
    /**
     * The value names no default policy, unlike the constant name.
     */
    String IPS_NO_INTRUSIONPOLICY_ASSOCIATED_WITH_DEFAULT = "VAL.NoAssociatedIPSFound";
    String VAL_NO_BASE_POLICY_SET = "VAL.NoBasePolicySet";
    String VAL_INTRUSIONRULE_NOT_FOUND = "VAL.IntrusionRuleNotFound";
    String VAL_CAN_NOT_UPDATE_A_PARENT_GROUP = "VAL.CanNotUpdateAParentGroup";
    String VAL_INTRUSIONRULEGROUP_NOT_FOUND = "VAL.IntrusionRuleGroupNotFound";
    String VAL_INTRUSIONRULEGROUP_NOT_FOUND_WITH_NAME = "VAL.IntrusionRuleGroupNotFoundWithName";
    String VAL_INTRUSIONRULE_UPDATE_NOT_ALLOWED = "VAL.IntrusionRuleUpdateNotAllowed";
    String VAL_INTRUSIONPOLICY_NAME_OR_DESCRIPTION_CHANGE_NOT_ALLOWED = "VAL.IntrusionPolicyNameOrDescriptionChangeNotAllowed";
    /**
     * This value and the next two include Snort2, though their constant names do not.
     */
    String VAL_INTRUSIONPOLICY_CREATE_NOT_ALLOWED = "VAL.IntrusionPolicySnort2CreateNotAllowed";
    String VAL_INTRUSIONPOLICY_DELETE_NOT_ALLOWED = "VAL.IntrusionPolicySnort2DeleteNotAllowed";
    String VAL_INTRUSIONPOLICY_RULE_UPDATE_NOT_ALLOWED = "VAL.IntrusionPolicySnort2UpdateRuleNotAllowed";
    String VAL_INVALID_BASE_POLICY_SET = "VAL.InvalidBasePolicySet";
    String VAL_CANNOT_UPDATE_SYSTEM_DEFINED_POLICY_RULE = "VAL.CannotUpdateSystemDefinedPolicyRule";
    String VAL_INTRUSION_RULE_OVERRIDE_STATE_CANNOT_BE_NULL = "VAL.IntrusionRuleOverrideStateCannotBeNull";
    String VAL_CANNOT_UPDATE_SYSTEM_DEFINED_INTRUSION_POLICY = "VAL.CannotUpdateSystemDefinedIntrusionPolicy";
    String VAL_MUST_SPECIFY_SECURITY_LEVEL_FOR_RULE_GROUP = "VAL.MustSpecifySecurityLevelForRuleGroup";
    String VAL_CANNOT_USE_API_DURING_SNORT_TOGGLE = "VAL.CannotUseApiDuringSnortToggle";
    String VAL_INVALID_SECURITY_LEVEL_FOR_RULE_GROUP = "VAL.InvalidSecurityLevelForRuleGroup";
    String VAL_INVALID_OVERRIDE_STATE_FOR_RULE = "VAL.InvalidOverrideStateForRule";
    /**
     * Keys for checks on the sid and gid of custom rules.
     */
    String VAL_CUSTOM_RULE_MIN_SID_VALUE = "VAL.CustomRuleMinSidValue";
    String VAL_CUSTOM_RULE_GID_INVALID_VALUE = "VAL.CustomRuleGidInvalidValue";
    /**
     * Three keys that separate parse failures of the stderr file, of a rules file and of rules
     * data.
     */
    String VAL_ERROR_PARSING_STDERR_FILE = "VAL.ErrorParsingStderrFile";
    String VAL_ERROR_PARSING_RULES_FILE = "VAL.ErrorParsingRulesFile";
    String VAL_ERROR_PARSING_RULES_DATA = "VAL.ErrorParsingRulesData";
    String VAL_CANNOT_DELETE_OVERRIDDEN_RULE = "VAL.CannotDeleteOverriddenRule";
    String VAL_NEED_AT_LEAST_ONE_RULE_GROUP = "VAL.NeedAtLeastOneRuleGroup";
    String VAL_INVALID_RULE_IMPORT_MODE = "VAL.InvalidRuleImportMode";
    /**
     * Keys for the parameters of a rule file import: the mode, the target groups and the file
     * itself.
     */
    String VAL_MULTIPLE_GROUPS_REPLACE = "VAL.MultipleGroupsReplace";
    String VAL_INVALID_RULE_GROUP_ID = "VAL.InvalidRuleGroupId";
    String VAL_INVALID_RULE_GROUP_NAME = "VAL.InvalidRuleGroupName";
    String VAL_SYSTEM_DEFINED_RULE_GROUP_NOT_ALLOWED = "VAL.SystemDefinedRuleGroupNotAllowed";
    String VAL_MUST_PROVIDE_RULE_GROUP_ID = "VAL.MustProvideRuleGroupId";
    String VAL_NO_RULE_IMPORT_FILE = "VAL.NoRuleImportFile";
    String VAL_INVALID_RULE_GROUPS_STRING = "VAL.InvalidRuleGroupsString";
    String VAL_CANNOT_IMPORT_EMPTY_FILE = "VAL.CannotImportEmptyFile";
    String VAL_CANNOT_IMPORT_RULE_FILE_IN_SNORT2 = "VAL.CannotImportRuleFileInSnort2";
    String VAL_RULE_MUST_HAVE_VALID_REVISION = "VAL.RuleMustHaveValidRevision";
    String VAL_RULES_IMPORT_SYSTEM_DEFINED_GROUP = "VAL.RulesImportSystemDefinedGroup";
    String VAL_RULE_NAME_MUST_UNIQUE = "VAL.RuleNameMustUnique";
    String VAL_RULE_FILE_INVALID = "VAL.RuleFileInvalid";
    /**
     * Values from here on often start with a lowercase letter after the prefix, so the case must
     * be kept when matching.
     */
    String VAL_RULE_REVISION_MUST_BE_LARGER = "VAL.ruleRevisionMustBeLarger";
    String VAL_SYS_DEFINED_RULE_CANT_CHANGE = "VAL.sysDefinedRuleCantChange";
    String VAL_NO_INTRUSION_RULE_FOUND = "VAL.noIntrusionRuleFound";
    String VAL_NO_VALID_ACTION = "VAL.NoValidAction";
    String VAL_INVALID_CLASS_TYPE = "VAL.InvalidClassType";
    String VAL_SYSTEM_DEFINED_RULE = "VAL.SystemDefinedRule";
    String VAL_SYSTEM_DEFINED_RULE_GROUP = "VAL.SystemDefinedRuleGroup";
    String VAL_INVALID_RULE_ID = "VAL.InvalidRuleId";
    String VAL_RULE_NOT_FOUND_IN_RULE_GROUP = "VAL.RuleNotFoundInRuleGroup";
    String VAL_RULE_GROUP_NEEDED = "VAL.RuleGroupNeeded";
    String VAL_DUPLICATE_ENTRY = "VAL.DuplicateEntry";
    String VAL_ORPHAN_RULE_EXIST = "VAL.OrphanRuleExist";
    String VAL_INPUT_INCONSISTENT = "VAL.InputInconsistent";
    String VAL_RULE_GROUP_ENABLED_UNDER_POLICIES = "VAL.RuleGroupEnabledUnderPolicies";
    String VAL_RULE_MSG_EMPTY = "VAL.RuleMsgEmpty";
    /**
     * The constant name has no VAL_ prefix, but the value still uses the VAL. prefix.
     */
    String UPDATE_SKIPPED = "VAL.updateSkipped";
    String SNORT3_TOGGLE_SUCCESS = "VAL.snort3ToggleSuccess";
    String SNORT3_TOGGLE_SUCCESS_WITH_UPDATE = "VAL.snort3ToggleSuccessWithUpdate";
    String SNORT2_TOGGLE_SUCCESS = "VAL.snort2ToggleSuccess";
    String SNORT2_TOGGLE_SUCCESS_WITH_UPDATE = "VAL.snort2ToggleSuccessWithUpdate";
    String SNORT2_TOGGLE_FAILED = "VAL.snort2ToggleFailed";
    String SNORT3_TOGGLE_FAILED = "VAL.snort3ToggleFailed";
    /**
     * The only key in this interface under the GENERAL. prefix; all others use VAL. or APP.
     */
    String SNORT_TOGGLE_EXPORT_FAILED = "GENERAL.exportConfigFailed";
    String SNORT3_RULE_PARSING_IN_PROGRESS = "VAL.snort3RuleParsingInProgress";
    String SNORT2_FORCE_INSTALLING_IN_PROGRESS = "VAL.snort2ForceInstallingInProgress";
    String SNORT2_DOWNLOAD_IN_PROGRESS= "VAL.snort2DownloadInProgress";
    String SNORT3_DOWNLOAD_IN_PROGRESS= "VAL.snort3DownloadInProgress";
    String PACKAGE_DOWNLOAD_SUCCESS = "VAL.packageDownloadSuccess";
    String PACKAGE_OUT_OF_DATE = "VAL.packageOutOfDate";
    String CUSTOM_RULES_IMPORT_SUCCESS = "VAL.customRulesFileImportSuccess";
    String CUSTOM_RULES_IMPORT_FAILURE = "VAL.customRulesFileImportFailure";
    /**
     * The only key under the APP. prefix.
     */
    String APP_COULD_NOT_UPDATE_RULE = "APP.CouldNotUpdateRule";
    String LSP_EXTRACTING_FAILED = "VAL.lspExtractingFailed";
    String LSP_INSTALL_SCRIPT_MISSING = "VAL.lspInstallScriptMissing";
    String LSP_PACKAGE_NOT_EXIST = "VAL.lspPackageNotExist";
    /**
     * The value reads "TarDd" where the constant name has TAR_DB, so it must be matched in its own
     * spelling.
     */
    String SNORT3_LSP_TAR_DB_VERSION_UNKNOWN = "VAL.snort3LspTarDdVersionUnknown";
    String LSP_PACKAGE_NOT_SIGNED = "VAL.lspPackageNotSigned";
    String CLOUD_UPDATE_FAILED = "VAL.cloudUpdateFailed";
    String CLOUD_NO_RESPONSE = "VAL.cloudNoResponse";
    String CLOUD_RESPONSE_READ_FAILED = "VAL.cloudResponseReadFailed";
    String DOWNLOADER_NO_RESPONSE = "VAL.downloaderNoResponse";
    String LSP_INSTALLER_FAILED = "VAL.lspInstallerFailed";
    String LSP_FILE_PERMISSION_FAILED = "VAL.lspFilePermission";
    String NTD_DB_CREATION_FAILED = "VAL.ntdDbCreationFailed";
    String MISSING_BUILD_NUMBER = "VAL.missingBuildNumber";
    String NO_DATABASE_AVAILABLE = "VAL.noDatabaseAvailable";
    String MOVE_TO_DEPLOY_DIR_FAILED = "VAL.moveToDeployDirFailed";
    /**
     * The value names only a missing base policy, with no LSP in it.
     */
    String LSP_UPDATE_BASE_POLICY_NOT_FOUND = "VAL.basePolicyNotFound";
    /**
     * Keys from here to the end cover custom rule groups, their security levels and overrides.
     */
    String VAL_CUSTOM_RULE_GROUP_SNORT2 = "VAL.CustomRuleGroupSnort2";
    String VAL_RULE_GROUP_CHILD_NOT_ALLOWED = "VAL.RuleGroupChildNotAllowed";
    String VAL_RULE_GROUP_DEFAULT_SECURITY_LEVEL_NOT_ALLOWED = "VAL.RuleGroupDefaultSecurityLevelNotAllowed";
    String VAL_RULE_GROUP_OVERRIDE_SECURITY_LEVEL_NOT_ALLOWED = "VAL.RuleGroupOverrideSecurityLevelNotAllowed";
    String VAL_RULE_GROUP_SNORT_2_NOT_ALLOWED = "VAL.RuleGroupSnort2NotAllowed";
    String VAL_RULE_GROUP_CUSTOM_ID_NOT_ALLOWED = "VAL.RuleGroupCustomIDNotAllowed";
    String VAL_RULE_GROUP_HAS_ORPHAN_RULE_HAS_OVERRIDE = "VAL.RuleGroupHasOrphanRuleHasOverride";
    String VAL_RULE_ARE_OVERRIDDEN_UNDER_POLICY = "VAL.RuleAreOverriddenUnderPolicy";
    /**
     * Key for input that sets an overridden state and a default state together.
     */
    String VAL_OVERRIDDEN_AND_DEFAULT_STATE_INPUT_NOT_ALLOWED = "VAL.OverriddenAndDefaultStateInputNotAllowed";
}
