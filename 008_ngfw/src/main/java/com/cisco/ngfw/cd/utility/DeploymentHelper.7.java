package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.TarUtil;
import com.cisco.ngfw.utils.Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static helpers that deployment phases call to archive or move policy bundles, clean up after a
 * deployment, run show commands and build the manual rollback bundle kept for off-box deployments.
 */
public class DeploymentHelper {

    private static Logger logger = Logger.getLogger(DeploymentHelper.class);

    private static HashSet<EnumeratedDeploymentTypes> SKIP_CREATE_BACKUP_DTYPES = new HashSet<>();
    private static HashSet<EnumeratedDeploymentTypes> SKIP_BACKUP_DTYPES = new HashSet<>();

    public static void updateDeploymentStatusMsgOnAppConfFailure(MessageType msg, DeploymentContext deploymentContext) {
        addClusterTagifNotpresent(msg);
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);

        if (responseMessage.getStatus() != 1) {
            logger.debug("Received an App Config Failure msg");
            String statusReason = responseMessage.getStatusReason();
            if (deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                StringBuilder log = new StringBuilder("Cluster App Config failure on Standby/Slave Unit:"
                        + msg.getFrom().getNodeId());
                if (statusReason != null) {
                    log.append("\n" + statusReason);
                }
                log.append("\nNeed to do App/Sensor Configuration Rollback " + "\nApp/Sensor config apply fails on following slave nodes:" + msg.getFrom().getNodeId());
                updateFailedDeploymentStatusMsg(deploymentContext, log.toString(), statusReason);
            }
        }
    }

    public static void updateDeploymentStatusMsgOnUnarchiveResponse(MessageType msg, DeploymentContext deploymentContext) {
        addClusterTagifNotpresent(msg);
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);
        msg.getFrom().getNodeId();
        StringBuilder errorMessage = new StringBuilder("Cluster App Un Archive failure on Standby/Slave Unit Node Id: "
                + msg.getFrom().getNodeId());
        String statusReason = responseMessage.getStatusReason();
        if (statusReason != null) {
            errorMessage.append("\n" + statusReason);
        }
        errorMessage.append("\nNeed to do App/Sensor Configuration Rollback " + "\nApp/Sensor config apply fails on following slave nodes:"
                + msg.getFrom().getNodeId());
        updateFailedDeploymentStatusMsg(deploymentContext, errorMessage.toString(), statusReason);
    }

    public static boolean movePolicyBundle(DeploymentContext deploymentContext) {
        boolean moveStatus = false;
        // moveStatus1 holds the status of the policy-bundle copy done before the final move
        boolean moveStatus1 = true;
        // Three outcomes: with no rollback and a deployment type that carries a bundle, the bundle
        // becomes the success archive; after a rollback it becomes the failed archive, with an
        // optional success copy first; otherwise nothing is moved and false is returned.
        if (null == deploymentContext.get("ROLLBACK_INITIATED")
                && deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
                && deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
            String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME;
            logger.info("Moving " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                    + destPolicyBundleName + " on successful configuration Apply on Slave unit");
            moveStatus = DeploymentHelper
                    .movePolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                            (String) destPolicyBundleName);
        } else if (null != deploymentContext.get("ROLLBACK_INITIATED")
                && deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
            // The copy must happen before the move below, because the move takes away the source
            // file the copy reads from.
            if (null != deploymentContext.get("IS_ROLLBACK_REQUIRED")) {
                String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME;
                logger.info("Copying " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                        + destPolicyBundleName + " on successful AppConf Apply but un-successful LinaApply on Slave unit");
                moveStatus1 = DeploymentHelper
                        .copyPolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                                (String) destPolicyBundleName);
            }
            // A normal deployment that failed in the standby finalize phase still keeps a success
            // copy, so the active and standby units hold the same config.
            if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT
                    && (deploymentContext.get("FAILED_PHASE") == "com.cisco.ngfw.cd.phases.StandbyFinalize")) {
                String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME;
                logger.info("Copying " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                        + destPolicyBundleName + " on Finalize failure to maintain Active and Standby config in sync");
                moveStatus1 = DeploymentHelper
                        .copyPolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                                (String) destPolicyBundleName);
            }

            // In the rollback branch the bundle always ends up as the failed archive, whether or
            // not a success copy was made above.
            String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.FAILED_ARCHIVE_NAME;
            logger.info("Moving " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                    + destPolicyBundleName + " on un-successful configuration Apply on Slave unit");
            moveStatus = DeploymentHelper
                    .movePolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                            (String) destPolicyBundleName);
            // The result is true only if the move and any earlier copy both succeeded; moveStatus1
            // starts true so that a skipped copy does not fail the result.
            moveStatus = moveStatus && moveStatus1;
        } else {
            moveStatus = false;
            logger.debug("policy-bundle move not required.");
        }
        return moveStatus;
    }

    /**
     * Clean Up
     *
     * @param deploymentContext
     * @return true if cleanup is successful false if not successful
     */
    public static boolean cleanup(DeploymentContext deploymentContext) {
        boolean isCleanupSuccess = false;
        // Any exception from the database or file cleanup is logged and reported as false instead
        // of being thrown to the caller.
        try {
            // Remove deployment db regardless of failure or success
            HelperUtils.cleanUpPolicyDeploymentDBOnSlaves(deploymentContext, Constants.DB_NAME, Constants.DEPLOY_PREFIX + "db");
            // Remove archive files once a rollback has been initiated
            if (null != deploymentContext.get("ROLLBACK_INITIATED")) {
                boolean isCurrentPolicyBundleCleanedUp = false;
                boolean isPolicyBundleCleanedUp = false;
                String cleanUpFilesPath = "/tmp/";
                // An app sync process removes the success archive, other deployment types remove
                // the working archive, and a lina-only deployment removes neither.
                if (EnumeratedDeploymentTypes.APP_SYNC_PROCESS == deploymentContext.getDeploymentType()) {
                    isCurrentPolicyBundleCleanedUp = FileOperations.cleanUpFiles(cleanUpFilesPath,
                            Constants.SUCCESS_ARCHIVE_NAME);
                } else if (deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
                    isPolicyBundleCleanedUp = FileOperations.cleanUpFiles(cleanUpFilesPath, Constants.ARCHIVE_NAME);
                }
                if ((isPolicyBundleCleanedUp || isCurrentPolicyBundleCleanedUp)) {
                    logger.debug("Policy Bundle Archive Files are cleaned up successfully");
                } else {
                    logger.debug("Relevant files not found for clean up:" + cleanUpFilesPath + Constants.ARCHIVE_NAME + " or "
                            + cleanUpFilesPath + Constants.SUCCESS_ARCHIVE_NAME);
                }
            }
            // Cleanup counts as successful even when no archive file was found, because a missing
            // file only changes the log message.
            isCleanupSuccess = true;
        } catch (Exception ex) {
            logger.error("Exception : " + ex);
        }
        return isCleanupSuccess;
    }

    public static boolean movePolicyBundleToArchivePolicyBundle(String linaArchivePath, String dest) {
        boolean status = false;
        // A null or missing source path counts as success, so callers treat "nothing to move" the
        // same as a completed move.
        if (null != linaArchivePath && FileOperations.doesExist(linaArchivePath)) {
            status = FileOperations.move(linaArchivePath, dest);
            logger.debug("Successfully moved file from " + linaArchivePath + " to " + dest);
        } else {
            logger.debug("File does not exist. Skipping move");
            status = true;
        }
        return status;
    }

    public static boolean copyPolicyBundleToArchivePolicyBundle(String linaArchivePath, String dest) {
        boolean status = false;
        // Same rules as the move: a null or missing source path returns true, and only a failed
        // copy returns false.
        if (null != linaArchivePath && FileOperations.doesExist(linaArchivePath)) {
            status = FileOperations.copy(linaArchivePath, dest);
            logger.debug("Successfully moved file from " + linaArchivePath + " to " + dest);
        } else {
            logger.debug("File does not exist. Skipping move");
            status = true;
        }
        return status;
    }

    public static String getLinaVisiblePath() {
        return StringUtils.linaVisiblePath("");
    }

    /**
     * Only whether the key is present matters; the stored value is never read.
     */
    public static boolean hasLinaFileCopyFailedDuringBreak(DeploymentContext context) {
        if (context.get("DC_LINA_FILE_COPY_FAILED_DURING_BREAK") == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * An app sync process works on the success archive name, and every other deployment type works
     * on the working archive name.
     */
    public static String findArchiveUsingDeployType(DeploymentContext context) {
        String archiveFile;

        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            archiveFile = Constants.SUCCESS_ARCHIVE_NAME;
        } else {
            archiveFile = Constants.ARCHIVE_NAME;
        }
        return archiveFile;
    }

    /**
     * Off-box only: when the enable_nice property is true, the command is prefixed, for example
     * "sudo nice -n 10 " plus cmd with the default increment of 10. A non-numeric
     * nice_increment_value makes Integer.parseInt throw NumberFormatException.
     */
    public static String checkAndAddNiceToCmd(String cmd) {
        // On-box: the command is returned without nice.
        if (!AppLauncher.isOffBox) {
            return cmd;
        }

        boolean isNiceEnabled = Boolean.valueOf(NgfwMgrPropUtil.getProperty("enable_nice", "false"));
        int nice_value = Integer.parseInt(NgfwMgrPropUtil.getProperty("nice_increment_value", "10"));

        String niceCommandWithOptionValue = "sudo nice -n " + nice_value + " ";

        if (isNiceEnabled) {
            cmd = niceCommandWithOptionValue + cmd;
            logger.info("Nice is enabled. Command = " + cmd);
        }
        return cmd;
    }

    /**
     * The commands are passed to the message handler through the context under SHOW_COMMANDS. The
     * response is only logged, and any exception from sending becomes a false return.
     */
    public static boolean executeShowCommands(Context context, String... commands)
            throws MessageHandlerException, TimeoutException, InterruptedException {
        CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();

        String[] SHOW_COMMANDS = commands;
        context.put("SHOW_COMMANDS", SHOW_COMMANDS);

        Map<String, Object> showResponseMap = null;
        try {
            showResponseMap = msgHandler.sendCommandAndGetResponse(context,
                    Constants.DEFAULT_CMD_TIMEOUT);
            logger.debug("Show Command Output:" + showResponseMap);
            return true;
        } catch (Exception e) {
            logger.error("Error while executing Show Commands", e);
            return false;
        }
    }

    /**
     * Copies the current policy bundle and adds the current lina running config to it to create a rollback bundle.
     */
    public static boolean createManualRollbackPolicyBundle(DeploymentContext context, String transactionId,
                                                           String manualRollbackFileName, String sspRollbackContent) {
        // Steps: copy the current bundle to the rollback file name, extract it into a fresh temp
        // folder, add the lina running config, the SSP config and info.json, then tar the folder
        // back over the same file and delete the folder.
        logger.info("creating rollback policy bundle from current-policy-bundle");
        long startTime = System.currentTimeMillis();
        boolean status = false;

        logger.info("Started create manual rollback bundle at timestamp:" + startTime);

        try {
            // check for current physical policy-bundle
            File cpb = new File(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);

            // Without a current policy bundle there is nothing to base a rollback on, so the
            // method returns false before any file is touched.
            if (!cpb.exists()) {
                logger.error("Current policy bundle does not exist");
                return false;
            }
            FileOperations.copy(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME, manualRollbackFileName);

            File tarFile = Paths.get(manualRollbackFileName).toFile();

            // If there is already a remnant of old manual_rollback folder, delete it and recreate
            if (FileOperations.doesExist(Constants.MANUAL_ROLLBACK_TEMP)) {
                FileOperations.removeDirectory(Constants.MANUAL_ROLLBACK_TEMP);
            }

            //Recreate Manual rollback folder
            File destination = new File(Constants.MANUAL_ROLLBACK_TEMP);
            // check for extension of the file if it is correct extract to the required path
            if (tarFile.getName().endsWith(".tgz")) {
                logger.debug("Its either " + ".tgz" + " or " + ".tar.gz" + " file : "
                        + tarFile.getAbsolutePath());
                TarUtil.extractTarFile(tarFile, destination);
                logger.debug("Able to extract file " + tarFile.getAbsolutePath() + " to "
                        + Constants.MANUAL_ROLLBACK_TEMP + " successfully");
                logger.debug("Copy command to backup running config:" + Constants.RUNNING_CONFIG_COPY_COMMAND);

                // The running config has to be saved by lina before the shell move below can pick
                // it up; if the show commands fail, the method returns before anything is
                // repackaged.
                String[] cli = {Constants.RUNNING_CONFIG_COPY_COMMAND, "show checksum"};
                status = DeploymentHelper.executeShowCommands(context, cli);
                if (!status) {
                    logger.error("Failed to take lina backup");
                    return status;
                }
                LinuxSystemCommand sysCommandExecutor = new LinuxSystemCommand();
                logger.debug("mv running config to deploy path:" + Constants.RUNNING_CONFIG_BACKUP_MV_COMMAND);
                LinuxSystemCommand.CommandResult result = sysCommandExecutor
                        .systemCmdWithOutput(Constants.RUNNING_CONFIG_BACKUP_MV_COMMAND);
                logger.debug("Backup taken for running-config" + result.outputStr);
                // update ssp rollback file
                if (Util.isKP() && transactionId != null) {
                    String ssprollback = sspRollbackContent;
                    if (ssprollback != null) {
                        String sspFileName = Paths.get(Constants.MANUAL_ROLLBACK_TEMP + "pkg",
                                Constants.SSP_INI_CONFIG).toString();

                        File sspConfig = new File(sspFileName);
                        if (FileOperations.doesExist(sspConfig.getAbsolutePath())) {
                            // Rotating existing file for data backup
                            FileOperations.rotateFile(sspConfig.getAbsolutePath());
                            logger.info("Clearing existing file: " + sspFileName);
                        } else {
                            logger.info("File: " + sspFileName + " doesn't exist.");
                        }
                        // append to file if backup taken with rotate options
                        FileOperations.appendToFile(sspConfig.getAbsolutePath(), ssprollback, 5 * 1000 * 1000L);
                    }
                }
                // Fetching info from database
                DeploymentContextRecord deploymentContextRecord = DeploymentContextDBHandler.getInstance().
                        fetchLatestAppConfApplySuccessfulDeployment();
                // info.json is written only when the latest successful app-conf deployment is not
                // itself a manual rollback.
                if (null != deploymentContextRecord && !deploymentContextRecord.getDeploymentType().equals(EnumeratedDeploymentTypes.MANUAL_ROLLBACK.toString())) {
                    Map<String, String> infoMap = new HashMap<>();
                    infoMap.put("TRANSACTION_ID", String.valueOf(deploymentContextRecord.getTransactionId()));
                    infoMap.put("TIMESTAMP", String.valueOf(deploymentContextRecord.getDbVersion()));
                    String contextMapData = deploymentContextRecord.getContextMapData();

                    // PARTIAL_SUCCESS is found by a plain substring match, so it is "1" only when
                    // the stored map contains exactly "\"IS_ROLLBACK_REQUIRED\":false" with no
                    // spaces; any other form, or null data, gives "0".
                    if (null != contextMapData && contextMapData.contains("\"IS_ROLLBACK_REQUIRED\":false")) {
                        infoMap.put("PARTIAL_SUCCESS", "1");
                    } else {
                        infoMap.put("PARTIAL_SUCCESS", "0");
                    }
                    ObjectMapper objectMapper = new ObjectMapper();
                    String json = objectMapper.writeValueAsString(infoMap);
                    logger.debug("Observed deployment type: " + deploymentContextRecord.getDeploymentType() + ". Writing info.json: " + json);

                    File infoFile = new File(Constants.MANUAL_ROLLBACK_TEMP + "info.json");
                    // A failed write is only logged, and the bundle is still packed without
                    // info.json.
                    try (FileWriter fw = new FileWriter(infoFile)) {
                        fw.write(json);
                    } catch (IOException e) {
                        logger.error("Exception while writing into info file " + e);
                    }
                } else {
                    logger.debug("Skipping info.json creation for deployment type: " + (null != deploymentContextRecord ?
                            deploymentContextRecord.getDeploymentType() : "NULL Deployment Context Record"));
                }
                List<File> listOfFiles = new ArrayList<>();
                FileOperations.getListOfFilesInDirectory(destination, listOfFiles);
                logger.debug("Number of files in the location : " + destination + " are : " + listOfFiles.size());
                // create tar file of manual rollback bundle
                FileOperations.createTarFile(tarFile, Constants.MANUAL_ROLLBACK_TEMP,
                        (File[]) listOfFiles.toArray(new File[0]));
                logger.debug("Successfully created rollback bundle: " + tarFile.getAbsolutePath() + " and its size is : "
                        + tarFile.length());
                listOfFiles = new ArrayList<>();
                //delete Manual rollback temp folder to avoid stale files being left out
                FileOperations.removeDirectory(Constants.MANUAL_ROLLBACK_TEMP);
                status = true;
            }
        } catch (Exception ex) {
            logger.error("Exception : ", ex);
            logger.debug("Unable to create tar file rollback bundle");
            status = false;
        }
        long endTime = System.currentTimeMillis();
        logger.info("End create manual rollback bundle at timestamp: " + endTime);
        logger.info("Manual Rollback Bundle in: " + (endTime - startTime));
        return status;
    }

    /**
     * Checks run in order: on-box deployments and types in SKIP_BACKUP_DTYPES return false at
     * once; then an existing valid bundle returns true; then the marker file blocks creation. Any
     * exception is logged and returns false.
     */
    public static boolean conditionalConfigBackup(DeploymentContext context, EnumeratedDeploymentTypes dType, String sspRollbackContent) {
        boolean status = false;

        try {
            logger.info("Trying to create rollback bundle for dType=" + dType);

            if (!com.cisco.ngfw.AppLauncher.isOffBox) {
                logger.info("Skip taking Config Backup for on-box deployment");
                return status;
            }

            if (SKIP_BACKUP_DTYPES.contains(dType)) {
                logger.info("Skip taking Config Backup for dType = " + dType);
                return status;
            }
            logger.info("starting backup");

            String transactionId = FileOperations.findTransactionIdFromPolicyBundleTar(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);
            // The transaction id from the current bundle is formatted into the rollback archive
            // path, so each bundle is named after the last good transaction.
            String manualRollbackFileName = String.format(Constants.MANUAL_ROLLBACK_ARCHIVE_PATH, transactionId);
            // If a rollback bundle for last good policy config exists, don't create
            if (!SKIP_CREATE_BACKUP_DTYPES.contains(dType) &&
                    validRollbackBundleExists(context.transactionId)) {
                status = true;
                logger.info(" manual rollback already created for the previous good config transaction: " + transactionId);
            } else {
                // If this file exists, skip creation of manual rollback bundle
                if (Files.exists(Paths.get(Constants.NO_MANUAL_ROLLBACK_BUNDLE_CREATION_FILE))) {
                    logger.info("First deployment post registration is not successful..Hence skipping manual rollback bundle creation");
                } else {
                    // remove previous backup files
                    logger.debug("removing previous backup file..");
                    // Older rollback bundles are deleted even when creation is then skipped for
                    // this dType, so at most one bundle is left under the deploy prefix.
                    FileOperations.deleteFilesMatchingPattern(Constants.DEPLOY_PREFIX, Constants.MANUAL_ROLLBACK_FILE_NAME);

                    if (!SKIP_CREATE_BACKUP_DTYPES.contains(dType)) {
                        logger.debug("creating manual-rollback-bundle for dType = " + dType);
                        status = createManualRollbackPolicyBundle(context, transactionId, manualRollbackFileName, sspRollbackContent);
                    } else {
                        logger.info("Skip creating manual rollback bundle for dType = " + dType);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error creating manual rollback bundle :", e);
        }
        return status;
    }

    /**
     * True only on a platform where Util.isKP() is true and an SSP-only deployment record exists
     * for this transaction id.
     */
    private static boolean validRollbackBundleExists(long transactionId) {
        boolean status = false;
        // A recorded SSP-only deployment for this transaction means the bundle need not be created again
        if (Util.isKP()) {
            DeploymentContextRecord prevDeployment = DeploymentContextDBHandler.getInstance().fetchDeploymentContextRecordByTrIdAndDtype(transactionId, EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY.toString());
            if (prevDeployment != null) {
                status = true;
            }
        }
        logger.debug("is skipManualRollbackBundle " + status);
        return status;
    }

}
