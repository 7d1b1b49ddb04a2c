/*
 * Applies the firewall's LINA delta configuration one chunk per pass of a loop. Each pass reads
 * the next chunk from the policy database. If that chunk holds no inline XML, the pass builds a
 * copy command for a delta file on disk instead. The resulting message is stored in the
 * DeploymentContext under "CONFIG_XML", and LinaHelper.sendConfigXML is called to send it. The
 * context is the shared state throughout: chunk count, current index, status, error details and
 * the response text. The phase also chooses rollback phases from the deployment mode and type, and
 * filters or dispatches cluster events that arrive while it runs.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.MaskUtil;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinaApply extends AbstractDeploymentPhase {
    private static Logger logger = Logger.getLogger(LinaApply.class);
    public static final String TRUE = "true";
    /**
     * Stage label, padded with spaces, passed to sendProgressDeploymentStatus when a LINA apply
     * starts.
     */
    public final static String LINA_APPLY = " LINA_APPLY ";
    public final static String LINA_CONFIGURATION_REQ_MESSAGE = "CONFIG_XML_REQUEST";
    public final static String UTF8 = "UTF-8";
    /**
     * COPY_CMD, the file name and RUNNING_CONFIG are joined into one CLI; for a file named
     * DeltaFile_a the CLI is "copy /noconfirm disk0:/cd-delta/DeltaFile_a running-config". Only
     * the file's name is used, so the file must sit in that disk0 directory.
     */
    public static final String COPY_CMD = "copy /noconfirm disk0:/cd-delta/";
    public static final String RUNNING_CONFIG = " running-config";
    /**
     * Value given to setErrors in the copy message built by createCopyMessage.
     */
    private static final String CONTINUE = "continue";

    /**
     * This function applies LINA configuration for the given delta
     *
     * @return true if deployment succeeds, false if deployment fails
     *
     */
    @Override
    public boolean phaseExecute() {
        // Starts true and turns false only through a caught exception or a FAILURE status in the
        // context; once false, no further chunks are attempted.
        boolean isLinaApplySuccess = true;
        DeploymentContext context = getDeploymentContext();

        // Runs at least once, even when no chunks are counted. Each pass handles one chunk because
        // applyLinaConfig advances the context's index, and the loop ends when areChunksRemaining
        // reports none left or a pass fails.
        do {
            try {
                TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.LINA_APPLY_TIME);

                // Prepares and stores the message before sendConfigXML runs; the send step must
                // come second in each pass.
                applyLinaConfig(context);
                LinaHelper.sendConfigXML(context);
                TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_APPLY_TIME);
                // Reached only when preparing and sending both finished without an exception.
                updateDeploymentStatusMsg();

            }catch (InterruptedException ie){
                logger.error("Error in Lina Apply Phase", ie);
                String errorContent = "Error in lina apply phase due to  " + ie.getMessage();
                DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode(),FTDErrorsEnum.FTD_LN_001.getErrorString(),
                        errorContent, context);
                isLinaApplySuccess = false;
                populateDeploymentStatus("Lina configuration application failure. "+ errorContent);
            } catch (MessageHandlerException mhe) {
                logger.error("Error in Lina Apply Phase", mhe);
                String errorContent = "Error in lina apply phase due to  " + mhe.getMessage();
                DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode(),FTDErrorsEnum.FTD_LN_001.getErrorString(),
                        errorContent, context);
                isLinaApplySuccess = false;
                populateDeploymentStatus("Lina configuration application failure. "+ errorContent);
            } catch (Exception exp){
                logger.error("Error in Lina Apply Phase", exp);
                String errorContent = "Error in lina apply phase due to  " + exp.getMessage();
                DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode(),FTDErrorsEnum.FTD_LN_001.getErrorString(),
                        errorContent, context);
                isLinaApplySuccess = false;
                populateDeploymentStatus("Lina configuration application failure. "+ errorContent);
            }
            // Catches failures that did not surface as exceptions but were written to the
            // context's status, for example by event handling during the send; the loop then
            // stops.
            if(context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.FAILURE.toString())) {
                logger.error("Lina Apply failed");
                isLinaApplySuccess = false;
            }
        } while(context.areChunksRemaining() && isLinaApplySuccess);

        // Written once after the loop, on both success and failure.
        updateTelemetryFile();
        return isLinaApplySuccess;
    }

    /**
     * Writes the LINA apply start time, end time and end-to-end duration from the TimeUtils
     * singleton to the telemetry file, keyed by this deployment's transaction id.
     */
    private void updateTelemetryFile() {
        long tid = deploymentContext.getTransactionId();
        PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_START_TIME, TimeUtils.getInstance().getStartTime(EnumeratedLogTime.LINA_APPLY_TIME));
        PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_END_TIME, TimeUtils.getInstance().getEndTime(EnumeratedLogTime.LINA_APPLY_TIME));
        PostDeployUtils.updateTelemetryFile(tid, PostDeployUtils.telemetryType.LINA_APPLY_DURATION, TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.LINA_APPLY_TIME));
    }

    private void updateDeploymentStatusMsg() {
        // Unlike populateDeploymentStatus, this has no null check; a missing response is written
        // as the text "null" after the leading newline.
        String linaOutput = (String)deploymentContext.get("DC_CONFIG_XML_RESPONSE_CONTENT");
        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        deploymentStatusMsg.setLinaOutput("\n" + linaOutput);
        deploymentStatusMsg.appendLog("Lina Config application was successful");
    }

    /**
     * Used on failure paths and on the nothing-to-apply path. Copies whatever response text the
     * context holds into the status (null if none) and appends the given log line.
     */
    private void populateDeploymentStatus(String messageContent){
        DeploymentStatus deploymentStatusMessage = deploymentContext.getDeploymentStatusMsg();
        Object linaOutput = deploymentContext.get("DC_CONFIG_XML_RESPONSE_CONTENT");
        deploymentStatusMessage.setLinaOutput(null == linaOutput ? null:linaOutput.toString());
        deploymentStatusMessage.appendLog(messageContent);
    }

    /**
     * Handles an error during LinaConfigApply phase.
     */
    @Override
    public void onError(String error, DeploymentContext context) {
        logger.error("Error During LinaConfigApply " + error);
        // Records the failed state in the context.
        context.setLinaConfigStatus("LINA_CONFIG_APPLY_FAILED");
    }

    /**
     * Function to retrieve rollback phases for this phase
     */
    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Outcome for each case: rollback needed and single-device mode gives
        // SSP_PLUS_LINA_ROLLBACK on Kp or LINA_ROLLBACK elsewhere, and
        // STANDALONE_LINA_ONLY_ROLLBACK for LINA-only deployments. In other modes the same split
        // gives ACTIVE_SSP_PLUS_LINA_ROLLBACK, HA_ACTIVE_LINA_ROLLBACK or
        // ACTIVE_LINA_ONLY_ROLLBACK. With no rollback needed the result is LINA_COMMIT_CLEAN or
        // ACTIVE_LINA_COMMIT_CLEAN.
        boolean isRollbackRequired = LinaHelper.isRollbackRequired(context);

        // checking the deployment type
        // if the deployment type is standalone or no rollback is required
        // frame lina config rollback phases
        EnumeratedDeploymentTypes deployType = context.getDeploymentType();
        if (isRollbackRequired) {
            if (context.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                if (deployType != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
                    if(Util.isKP())
                        return DeploymentHelper.getRollbackPhases(context, "SSP_PLUS_LINA_ROLLBACK");
                    else
                        return DeploymentHelper.getRollbackPhases(context, "LINA_ROLLBACK");
                } else {
                    return DeploymentHelper.getRollbackPhases(context, "STANDALONE_LINA_ONLY_ROLLBACK");
                }
            } else {
                // Before phases are chosen in a multi-device mode, a failure on this node adds a
                // cluster rollback request to the rollback parameters.
                if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
                    DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
                }
                if (deployType != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
                    if(Util.isKP())
                        return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SSP_PLUS_LINA_ROLLBACK");
                    else
                        return DeploymentHelper.getRollbackPhases(context, "HA_ACTIVE_LINA_ROLLBACK");
				} else {
					return DeploymentHelper.getRollbackPhases(context,	"ACTIVE_LINA_ONLY_ROLLBACK");
				}
            }
        } else{
            // This branch keeps the applied config and returns commit-and-clean phases instead of
            // rollback phases.
            logger.debug("rollback flow not exercised as Lina and SNORT are in sync. However, write mem is done with purgeHitCount=true, to enable LINA to load the deleted rules file");
            DeploymentStatus status = context.getDeploymentStatusMsg();
            status.appendLog("\nRollback skipped as Lina and SNORT are in sync\n"+ "Write mem executed as Lina and SNORT are in sync\n");
            if (context.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                // Records for later phases that no rollback will be done.
                context.put("IS_ROLLBACK_REQUIRED", false);
                return DeploymentHelper.getRollbackPhases(context, "LINA_COMMIT_CLEAN");
            } else {
                if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
                    DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
                }
                context.put("IS_ROLLBACK_REQUIRED", false);
                return DeploymentHelper.getRollbackPhases(context, "ACTIVE_LINA_COMMIT_CLEAN");
            }
        }
    }

    /**
     * Function to handle FTD events
     */
    @Override
    public void handleFtdEvent(MessageType msg) {
        // Events that DeploymentHelper marks as ignorable for this phase are logged and dropped.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.LINAAPPLY.toString(), msg);
        logger.info("isIgnorableEvent :::: "+isIgnorableEvent);
        if (!isIgnorableEvent) {
            // Names are compared without regard to case. An abort only updates the rollback
            // parameters and does not stop the loop directly.
            if ("AbortDeployment".equalsIgnoreCase(msg.getName())) {
                logger.info("not handling LINA deploy timeout issues, updating the deployment as failed");
                DeploymentHelper.updateRollbackParams(deploymentContext);
            } else if ("Cluster-App-Conf-Apply-Response".equalsIgnoreCase(msg.getName())) {
                DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
            } else {
                // Any other event not ignored, including cluster messages, is passed to the
                // generic cluster handler tagged with this phase.
                DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.LINAAPPLY);
            }
        }
    }

    /**
     * Function to check if Phase wants to process give event.
     * Can be used to ignore received messages at any phase.
     *
     * Returns value based on the message type, this method checks like this:
     * 1. If the message is Cluster-Node-State-Event and its HA state is
     *      active or standby appsync, the event is ignored.
     * 2. Else, continue current phase processing.
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
       // Any message with a different name is always accepted.
       if("Cluster-Node-State-Event".equalsIgnoreCase(message.getName())){
           if(LinaHelper.getHaNodeState(message).equals(HaNodeState.HA_STATE_ACTIVE)
                   || LinaHelper.getHaNodeState(message).equals(HaNodeState.HA_STATE_STANDBY_APPSYNC)) {
               return false;
           }
       }
       return true;
    }

    /**
     * This function processes Lina Config Apply phase.
     *
     * @param context
     *            contains the deployment details
     * @throws Exception
     *             Exception
     *
     */
    public void applyLinaConfig(DeploymentContext context) throws Exception {
        logger.info("Executing LinaApply..");

        logger.info("Trying to apply lina configuration with the information given as:");

        // Set to pending at the start of every pass. Only onError, shown here, changes it to
        // failed.
        context.setLinaConfigStatus("LINA_CONFIG_APPLY_PENDING");

        // Initialization happens lazily on the first pass: when the context is not yet
        // initialized, initializeStartDeployment loads the chunk count from the database.
        boolean isInitialized = context.isInitialized();
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        String dbName = Util.relocate(context.getPolicyDbPath());

        MessageType configurationMsg = null;
        String configXml = null;
        List<LinaFileInfo> linaFileInfoList = new ArrayList<LinaFileInfo>();

        try {
            if (!isInitialized) {
                isInitialized = initializeStartDeployment(context);
                if (!isInitialized) {
                    // The return is normal and throws nothing. The error is already in the
                    // context, and no new "CONFIG_XML" is stored on this pass.
                    return;
                }
            }

            ddb.connect(dbName);
            // The index is read and then advanced, so a second pass reads the chunk after the one
            // read here.
            int linaCurrentIndex = context.getLinaCurrentIndex();
            configXml = ddb.getLinaDeltaConfig(linaCurrentIndex);
            context.incrementIndex();
            // File entries are read on every pass, but they are only used when the current chunk
            // has no XML.
            linaFileInfoList.addAll(ddb.getLinaFileInfo());
        } catch (SQLException e) {
            logger.error("Could not connect to dB: " + dbName + " ", e);
            String errorContent = "DB Connection Failure DbPath / Connection Error - Check your dB path and make sure the dB exists";
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_CD_002.getErrorCode(), FTDErrorsEnum.FTD_CD_002.getErrorString(),
                    errorContent, context);
            // The SQL failure is rethrown as a plain Exception that carries only this fixed text.
            // phaseExecute catches it and marks the phase failed.
            throw new Exception(errorContent);
        } catch (Exception e) {
            logger.error("Unexpected exception", e);
            String errorContent = "Unknown error:  " + e.getMessage();
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_CD_003.getErrorCode(), FTDErrorsEnum.FTD_CD_003.getErrorString(),
                    errorContent, context);
            throw new Exception(errorContent);
        } finally {
            // Runs on every exit from the try, including the early return where connect was never
            // called.
            ddb.disconnect();
        }

        // A missing or empty chunk means the config is delivered as a delta file to be copied into
        // the running config, not as inline XML.
        if ((configXml == null) || (configXml.isEmpty())) {
            String absDeltaFilePath = "";
            String deltaFileStr = "";
            LinaFileInfo deltaFileInfo = this.getDeltaFileInfo(linaFileInfoList);

            if (null != deltaFileInfo) {
                deltaFileStr = deltaFileInfo.getName();
                absDeltaFilePath = deltaFileInfo.getLinaPath();
                logger.info("Delta file name : " + deltaFileStr + ", delta file path : " + absDeltaFilePath);
            }
            // Whether the file actually exists on disk, not just whether the database lists it,
            // decides between the copy branch and the skip branch.
            File deltaFile = new File(absDeltaFilePath);

            if (deltaFile.exists()) {
                // On the file path the chunk count is set to zero; that count feeds the
                // areChunksRemaining check that ends phaseExecute's loop.
                context.setNumOfCliChunks(0);
                try {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Printing delta file for transactionid : " + context.getTransactionId());
                        this.printDeltaFileContentToLog(absDeltaFilePath);
                        logger.debug("Finished printing delta file for transactionid : " + context.getTransactionId());
                    }
                } catch (Exception e) {
                    logger.error("Could not read delta file contents", e);
                    String errorContent = "Could not connect to dB:  " + e.getMessage();
                    DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode(), FTDErrorsEnum.FTD_LN_001.getErrorString(),
                            errorContent, context);
                }
                // The copy is sent with config action "merge".
                configurationMsg = this.createCopyMessage(deltaFileStr, "merge");
                if(logger.isDebugEnabled()) {
                    long transactionId = context.getTransactionId();
                    logger.debug("transactionid : " + transactionId + ", "
                            + StringUtils.getPrintableMessage(configurationMsg, "Delta file Message to LINA from ConfigDispatcher:"));
                }
                DeploymentHelper.sendProgressDeploymentStatus(LINA_APPLY, "Started Config Apply on LINA ", context);

            } else {
                // On the skip path an empty message with no name or content is stored, and the
                // status log records that nothing was applied.
                configurationMsg = new MessageType();
                if(logger.isDebugEnabled()) {
                    long transactionId = context.getTransactionId();
                    logger.debug("transactionid : " + transactionId + ", "
                            + "Lina delta cli is empty. No New lina configs to apply. Skipping Lina Config Apply Stage.");
                }
                String logMsg = "No New Lina Configs were available to apply. Skipping LINA_CONFIG_APPLY.";
                populateDeploymentStatus(logMsg);
                logger.info("No New Lina Configs were available to apply. " + logMsg + DeploymentStatus.Status.SUCCESS);
            }
        } else {
            // The stored XML is sent unchanged as the message content, under the
            // CONFIG_XML_REQUEST name.
            logger.trace("Read lina xml as:\n[" + configXml + "]\n");
            configurationMsg = new MessageType();
            configurationMsg.setContent(configXml);
            configurationMsg.setName(LINA_CONFIGURATION_REQ_MESSAGE);
            logger.debug(StringUtils.getPrintableMessage(configurationMsg, "Configuration Message to LINA from ConfigDispatcher:"));

            DeploymentHelper.sendProgressDeploymentStatus(LINA_APPLY, "Started Config Apply on LINA ", context);
        }
        // Overwrites the previous pass's entry, so the send step that follows in phaseExecute
        // always sees this pass's message.
        context.put("CONFIG_XML", configurationMsg);
    }

    /**
     * Returns the first entry whose name starts with "DeltaFile_", or null when the list is null,
     * empty or has no such entry.
     */
    public LinaFileInfo getDeltaFileInfo(List<LinaFileInfo> linaFileInfoList) {
        logger.info("Inside getDeltaFileReqPackageObj");

        if ((null != linaFileInfoList) && (!linaFileInfoList.isEmpty())) {
            logger.info("Required package list size : " + linaFileInfoList.size());
            for (LinaFileInfo eachLinaFileInfo : linaFileInfoList) {
                if (eachLinaFileInfo.getName().startsWith("DeltaFile_")) {
                    return eachLinaFileInfo;
                }
            }
        }
        return null;
    }

    /**
     * Logs each line numbered from 1, passing it through MaskUtil first. IOExceptions from
     * opening, reading or closing the file are caught and logged here.
     */
    public void printDeltaFileContentToLog(String absDeltaFilePath) throws IOException {
        Charset charset = Charset.forName(UTF8);
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(absDeltaFilePath), charset)) {
            String line = null;
            int i = 1;
            while ((line = reader.readLine()) != null) {
                logger.debug("CLI ID : " + i + ": " + MaskUtil.getMaskedData(line));
                i++;
            }
        } catch (IOException x) {
            logger.error("IOException while printing delta file ", x);
        }
    }

    /**
     * Builds a single CLI with id "0", sets the action and the error mode, marshals the result to
     * XML through JiBX, and wraps it in a message named CONFIG_XML_REQUEST.
     */
    public MessageType createCopyMessage(String fileName, String configAction) {
        ConfigDataType configDataType = new ConfigDataType();
        ArrayList<CliType> clis = new ArrayList<>();
        CliType cli = new CliType();

        cli.setId(Integer.toString(0));
        cli.setString(COPY_CMD + fileName + RUNNING_CONFIG);
        clis.add(cli);
        configDataType.setCliList(clis);
        configDataType.setConfigAction(configAction);
        configDataType.setErrors(CONTINUE);

        MessageType configurationMsg = new MessageType();
        String configDataContent = JibxXMLUtility.marshallMessage(configDataType);
        configurationMsg.setContent(configDataContent);
        configurationMsg.setName(LINA_CONFIGURATION_REQ_MESSAGE);

        return configurationMsg;
    }

    /**
     * Returns true at once if the context is already initialized; otherwise it stores the
     * database's CLI chunk count in the context. On failure it records the error in the context,
     * appends it to the status and returns false instead of throwing.
     */
    public boolean initializeStartDeployment(DeploymentContext context) {

        boolean isInitialized = context.isInitialized();

        if (!isInitialized) {
            DeploymentDbHandler ddb = new DeploymentDbHandler();
            String dbName = Util.relocate(context.getPolicyDbPath());

            try {
                ddb.connect(dbName);
                context.setNumOfCliChunks(ddb.getNumberOfCliChunks());
                return true;
            } catch (SQLException e) {
                logger.error("Could not connect to dB: " + dbName + " ", e);
                String errorContent = "Could not connect to dB: " + dbName + " " + e.getMessage();
                DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_CD_002.getErrorCode(), FTDErrorsEnum.FTD_CD_002.getErrorString(),
                        errorContent, context);
                populateDeploymentStatus("Lina configuration application failure. "+ errorContent);
                return false;
            } catch (Exception e) {
                logger.error("Unexpected exception", e);
                String errorContent = "Unexpected exception" + e.getMessage();
                DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_CD_003.getErrorCode(), FTDErrorsEnum.FTD_CD_003.getErrorString(),
                        errorContent, context);
                populateDeploymentStatus("Lina configuration application failure. "+ errorContent);
                return false;
            } finally {
                // Closes the connection on success and on both failure paths.
                ddb.disconnect();
            }
        }
        return true;
    }
}
