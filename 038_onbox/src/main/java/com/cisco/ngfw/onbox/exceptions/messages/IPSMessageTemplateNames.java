/*
 * Message template keys for intrusion policy validation, Snort 2 and Snort 3 toggling, rule
 * package download and LSP install failures. Each constant is a plain string key; all but two
 * start with VAL., while APP_COULD_NOT_UPDATE_RULE uses APP. and SNORT_TOGGLE_EXPORT_FAILED uses
 * GENERAL. The string value is the key, not the constant name, and several values differ from
 * their names.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Fields declared in an interface are implicitly public, static and final, so these constants need
 * no modifiers and no instance.
 */
public interface IPSMessageTemplateNames {

  String IPS_NO_INTRUSIONPOLICY_ASSOCIATED_WITH_DEFAULT = "VAL.NoAssociatedIPSFound";

  String VAL_NO_BASE_POLICY_SET = "VAL.NoBasePolicySet";

  String VAL_INTRUSIONRULE_NOT_FOUND = "VAL.IntrusionRuleNotFound";

  String VAL_CAN_NOT_UPDATE_A_PARENT_GROUP = "VAL.CanNotUpdateAParentGroup";

  String VAL_INTRUSIONRULEGROUP_NOT_FOUND = "VAL.IntrusionRuleGroupNotFound";

  String VAL_INTRUSIONRULEGROUP_NOT_FOUND_WITH_NAME =
      "VAL.IntrusionRuleGroupNotFoundWithName";

  String VAL_INTRUSIONRULE_UPDATE_NOT_ALLOWED = "VAL.IntrusionRuleUpdateNotAllowed";

  String VAL_INTRUSIONPOLICY_NAME_OR_DESCRIPTION_CHANGE_NOT_ALLOWED =
      "VAL.IntrusionPolicyNameOrDescriptionChangeNotAllowed";

  /**
   * The key text says Snort2 although the constant name does not; the same holds for the delete
   * and rule-update keys below.
   */
  String VAL_INTRUSIONPOLICY_CREATE_NOT_ALLOWED =
      "VAL.IntrusionPolicySnort2CreateNotAllowed";

  String VAL_INTRUSIONPOLICY_DELETE_NOT_ALLOWED =
      "VAL.IntrusionPolicySnort2DeleteNotAllowed";

  String VAL_INTRUSIONPOLICY_RULE_UPDATE_NOT_ALLOWED =
      "VAL.IntrusionPolicySnort2UpdateRuleNotAllowed";

  String VAL_INVALID_BASE_POLICY_SET = "VAL.InvalidBasePolicySet";
  String VAL_CANNOT_UPDATE_SYSTEM_DEFINED_POLICY_RULE =
      "VAL.CannotUpdateSystemDefinedPolicyRule";
  String VAL_INTRUSION_RULE_OVERRIDE_STATE_CANNOT_BE_NULL =
      "VAL.IntrusionRuleOverrideStateCannotBeNull";

  String VAL_CANNOT_UPDATE_SYSTEM_DEFINED_INTRUSION_POLICY =
      "VAL.CannotUpdateSystemDefinedIntrusionPolicy";

  String VAL_MUST_SPECIFY_SECURITY_LEVEL_FOR_RULE_GROUP =
      "VAL.MustSpecifySecurityLevelForRuleGroup";

  String VAL_CANNOT_USE_API_DURING_SNORT_TOGGLE = "VAL.CannotUseApiDuringSnortToggle";
  String VAL_INVALID_SECURITY_LEVEL_FOR_RULE_GROUP = "VAL.InvalidSecurityLevelForRuleGroup";
  String VAL_INVALID_OVERRIDE_STATE_FOR_RULE = "VAL.InvalidOverrideStateForRule";

  String UPDATE_SKIPPED = "VAL.updateSkipped";
  /**
   * The toggle keys come in a set for each engine: plain success, success with update, and
   * failure.
   */
  String SNORT3_TOGGLE_SUCCESS = "VAL.snort3ToggleSuccess";
  String SNORT3_TOGGLE_SUCCESS_WITH_UPDATE = "VAL.snort3ToggleSuccessWithUpdate";
  String SNORT2_TOGGLE_SUCCESS = "VAL.snort2ToggleSuccess";
  String SNORT2_TOGGLE_SUCCESS_WITH_UPDATE = "VAL.snort2ToggleSuccessWithUpdate";
  String SNORT2_TOGGLE_FAILED = "VAL.snort2ToggleFailed";
  String SNORT3_TOGGLE_FAILED =  "VAL.snort3ToggleFailed";
  /**
   * Unlike the keys around it, this one sits under GENERAL. rather than VAL.
   */
  String SNORT_TOGGLE_EXPORT_FAILED = "GENERAL.exportConfigFailed";
  String SNORT3_RULE_PARSING_IN_PROGRESS = "VAL.snort3RuleParsingInProgress";

  String SNORT2_FORCE_INSTALLING_IN_PROGRESS = "VAL.snort2ForceInstallingInProgress";
  String SNORT2_DOWNLOAD_IN_PROGRESS = "VAL.snort2DownloadInProgress";
  String SNORT3_DOWNLOAD_IN_PROGRESS = "VAL.snort3DownloadInProgress";
  String PACKAGE_DOWNLOAD_SUCCESS = "VAL.packageDownloadSuccess";
  String PACKAGE_OUT_OF_DATE = "VAL.packageOutOfDate";
  String APP_COULD_NOT_UPDATE_RULE = "APP.CouldNotUpdateRule";


  /**
   * The keys from here down name failure points in LSP package extraction, signing, install, cloud
   * contact, database creation and deploy.
   */
  String LSP_EXTRACTING_FAILED = "VAL.lspExtractingFailed";
  String LSP_INSTALL_SCRIPT_MISSING = "VAL.lspInstallScriptMissing";
  String LSP_PACKAGE_NOT_EXIST = "VAL.lspPackageNotExist";
  String SNORT3_LSP_TAR_DB_VERSION_UNKNOWN = "VAL.snort3LspTarDdVersionUnknown";
  String LSP_PACKAGE_NOT_SIGNED = "VAL.lspPackageNotSigned";
  String CLOUD_UPDATE_FAILED = "VAL.cloudUpdateFailed";
  String CLOUD_NO_RESPONSE = "VAL.cloudNoResponse";
  String CLOUD_RESPONSE_READ_FAILED = "VAL.cloudResponseReadFailed";
  String DOWNLOADER_NO_RESPONSE = "VAL.downloaderNoResponse";
  String LSP_INSTALLER_FAILED = "VAL.lspInstallerFailed";
  /**
   * The key text is lspFilePermission, without the Failed suffix that the constant name carries.
   */
  String LSP_FILE_PERMISSION_FAILED = "VAL.lspFilePermission";
  String NTD_DB_CREATION_FAILED = "VAL.ntdDbCreationFailed";
  String MISSING_BUILD_NUMBER = "VAL.missingBuildNumber";
  String NO_DATABASE_AVAILABLE = "VAL.noDatabaseAvailable";
  String MOVE_TO_DEPLOY_DIR_FAILED = "VAL.moveToDeployDirFailed";
}
