/*
 * Names the message templates used to report upgrade validation and update manager failures, each
 * a key string starting with VAL. The first group covers missing scripts or files, upgrades in
 * progress or absent, and unavailable cancel or retry. The second holds one key per failing exit
 * code of the update manager.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Fields of an interface are implicitly public, static and final, so these are compile-time
 * constants read by name.
 */
public interface FtdLeanUpgradeMessageTemplateNames {

    String VAL_NO_IMS_CONF_FILE                     = "VAL.noImsConfFile";
    String VAL_NO_ROLLBACK_SCRIPT                   = "VAL.noRollbackScript";
    String VAL_UPGRADE_IN_PROGRESS                  = "VAL.upgradeInProgress";
    String VAL_NO_CANCEL_AVAILABLE                  = "VAL.noRollbackAvailable";
    String VAL_UNEXPECTED_EXIT_CODE                 = "VAL.unExpectedExitCode";
    String VAL_NO_UPGRADE_SCRIPT                    = "VAL.noUpgradeStatusScript";
    String VAL_STATUS_LOG_FILE_CORRUPTED            = "VAL.noLogFileCorrupted";
    String VAL_NO_UPGRADE_INITIATED                 = "VAL.noUpgradeInitiated";
    String VAL_NO_UPGRADE_DETECTED                  = "VAL.noUpgradeDetected";
    String VAL_NO_RETRY_SCRIPT                      = "VAL.noRetryScript";
    String VAL_NO_RETRY_AVAILABLE                   = "VAL.noRetryAvailable";
    /**
     * Holds the same key as VAL_FTD_UPDATE_MGR_EXIT_CODE_233 and the map entry for 233, so both
     * paths lead to one message.
     */
    String VAL_NO_UPGRADE_IMAGE_TO_RETRY            = "VAL.ftdUpdateMgrError_233";

    String VAL_ONLY_SUPPORTS_MAJOR_UPGRADE          = "VAL.onlySupportsMajorUpgrade";
    /**
     * Each value matches the entry for the same code in
     * FtdLeanUpgradeCrudConstants.EXIT_CODE_2_ERROR_MESSAGE, so adding or dropping a code means
     * changing both; 158 and 252 have no key because those codes mean success.
     */
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_131         = "VAL.ftdUpdateMgrError_131";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_132         = "VAL.ftdUpdateMgrError_132";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_133         = "VAL.ftdUpdateMgrError_133";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_156         = "VAL.ftdUpdateMgrError_156";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_157         = "VAL.ftdUpdateMgrError_157";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_159         = "VAL.ftdUpdateMgrError_159";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_160         = "VAL.ftdUpdateMgrError_160";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_161         = "VAL.ftdUpdateMgrError_161";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_162         = "VAL.ftdUpdateMgrError_162";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_231         = "VAL.ftdUpdateMgrError_231";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_233         = "VAL.ftdUpdateMgrError_233";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_235         = "VAL.ftdUpdateMgrError_235";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_238         = "VAL.ftdUpdateMgrError_238";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_239         = "VAL.ftdUpdateMgrError_239";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_240         = "VAL.ftdUpdateMgrError_240";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_241         = "VAL.ftdUpdateMgrError_241";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_242         = "VAL.ftdUpdateMgrError_242";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_243         = "VAL.ftdUpdateMgrError_243";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_244         = "VAL.ftdUpdateMgrError_244";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_245         = "VAL.ftdUpdateMgrError_245";
    String VAL_FTD_UPDATE_MGR_EXIT_CODE_254         = "VAL.ftdUpdateMgrError_254";
}
