/*
 * Applies SSP configuration as a deployment phase. sspApply opens the policy database and saves
 * the content fetched from the SSP rollback URL as a rollback record and a manual rollback bundle.
 * Only if that succeeds does it merge the stored SSP config rows into the initial config and send
 * the result with one PUT to /api. Each failure path writes errorCode and errorString into the
 * context and marks the context's shared DeploymentStatus message as FAILURE through
 * updateDeploymentStatus. While the phase waits, only Cluster-Ssp-Deploy-Response is accepted, and
 * rollback uses the SSP_ONLY_ROLLBACK phase set.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.SspErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.SspDeploymentHelper;
import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.SspConfigTable;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.external.sspconverters.SspPlugin;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.mysqltables.SspRollbackRecord;
import com.cisco.ngfw.utils.Util;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SspApply extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(SspApply.class);

    @Override
    public boolean phaseExecute() {

        boolean status = sspApply(getDeploymentContext());

        // Only a single-device SSP-only deploy is marked SUCCESS here, and only when sspApply
        // returned true, so a FAILURE status set by sspApply is kept.
        if (status && deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY&&
                deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
            deploymentContext.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
        }
        // The same boolean goes back to the phase framework, so for other deployment types or
        // modes a true result leaves the deployment status as it was.
        return status;

    }

    /**
     * 1) Open the Sqlite DB and fetch the sspUrlList
     * 2) Form the rollback url and issue GET and store response to sqlite
     * 3) fetch the initial config and merge the ssp config entries into it to build a merged
     * 	  json
     * 4) apply ssp config
     * @param context
     * @return
     */
    protected boolean sspApply(DeploymentContext context) {

        // The policy database path from the context is passed through Util.relocate, and the
        // resulting name is what gets opened, logged and reported on failure.
        String dbName = Util.relocate(context.getPolicyDbPath());
        logger.info("DBName to process : " + dbName);

        DeploymentDbHandler dbHandler = new DeploymentDbHandler();

        try {
            // A failed connect is turned into an SQLException so that it takes the catch path
            // below, which sets FTD_SSP_006 and FAILURE.
            if (!dbHandler.connect(dbName)) {
                throw new SQLException();
            }

            // Fetch the url list from the dB and get the ssp rollback and save
            // to sqlite.
            if (!saveSspRollbackContent(context, dbHandler)) {
                context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                return false;
            }

            // Runs only when the rollback content was fetched and saved, so no SSP config is
            // pushed for a transaction without a saved rollback record.
            if (!applySspConfig(context, dbHandler)) {
                context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                return false;
            }

        } catch (Exception e) {
            // Reached by the connect failure above or by any exception escaping the two steps; it
            // puts FTD_SSP_006 with a database connection message into the context.
            logger.error("Could not connect to dB: " + dbName + " ", e);
            String errorContent = "DB Connection Failure DbPath / "
                    + "Connection Error - Check your dB path and make sure the dB exists";

            context.put("errorCode", SspErrorsEnum.FTD_SSP_006.getErrorCode());
            context.put("errorString", errorContent);
            context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());

            return false;
        }

        finally {

            // disconnect runs on every exit, including both early false returns and the catch.
            dbHandler.disconnect();
        }

        return true;
    }

    @Override
    public void onError(String error, DeploymentContext context) {

        // Only logs; the context is not touched, so the error details and status set by the
        // failing step stay in place.
        logger.error("Error During SSPConfigApply: " + error);
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // The SSP_ONLY_ROLLBACK key selects which rollback phase lists DeploymentHelper returns
        // for this phase.
        return DeploymentHelper.getRollbackPhases(context,"SSP_ONLY_ROLLBACK");
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        // Only Cluster-Ssp-Deploy-Response is accepted; every other message name returns false.
        boolean retVal = false;
        switch (message.getName()) {
        case "Cluster-Ssp-Deploy-Response":
            retVal = true;
            break;
        default:
            retVal = false;
            break;
        }
        return retVal;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

        // Checked first so that an ignored event is neither processed nor clears the context keys
        // below.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(getCurrentPhaseName(), msg);

        if (isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), getCurrentPhaseName()));
            return;
        }

        logger.debug("Received " + msg.getName() + " in Phase:" + getCurrentPhaseName());
        DeploymentContext context = getDeploymentContext();
        boolean isError=false;
        switch (msg.getName()) {
            case "Cluster-Ssp-Deploy-Response":
                // The helper's result is treated as an error flag and is only logged; this method
                // does not change the phase outcome with it.
                isError=SspDeploymentHelper.processClusterDeployResponse(msg, context);
                logger.info("Processing Message Cluster-Ssp-Deploy-Response done with errorStatus:"+isError);
                break;

            default:
                logger.debug("Ignoring " + msg.getName() + " in Phase:" + getCurrentPhaseName());
                break;
        }

        // Runs for every event that is not ignored, including names that fall to the default
        // branch.
        if(context != null) {
            // Clear the app sync timeout and cluster hold type
            context.remove("DC_APP_SYNC_TIMEOUT");
            context.remove("Cluster Hold Type");
        }
    }

    /**
     * This method is used to save the rollback content.
     *
     * @param context
     * @param dbHandler
     * @return
     */
    protected boolean saveSspRollbackContent(DeploymentContext context, DeploymentDbHandler dbHandler) {

        try {

            // The rollback URL is built from the SSP URL list stored in the policy database, and a
            // GET on it fetches the content to be saved for rollback.
            String url = SspPlugin.getRollbackUrl(dbHandler.getSspUrlList());
            logger.info("URL for get request during deployment: " + url);
            RestRequest getReq = new RestRequest();

            getReq.setUrn(url);

            // Send get request
            SspRestCommunicator.getInstance().handleGetRequest(getReq);
            // A null or empty response counts as failure; parseResponse then records either the
            // request's own error code and string or the generic FTD_SSP_003 fallback.
            if (null == getReq.getResponse() || getReq.getResponse().isEmpty()) {

                parseResponse(context,getReq);
                return false;
            }
            String sspRollbackContent = getReq.getResponse();

            // Merge the password fields into the rollback content.
            sspRollbackContent = SspPlugin.mergePasswordFields(sspRollbackContent);

            SspRollbackRecord recordToSave = new SspRollbackRecord();

            // The record ties the content to this deployment's transaction id and the current time
            // in milliseconds.
            recordToSave.setTimeStamp(System.currentTimeMillis());
            recordToSave.setTransactionId(context.getTransactionId());
            recordToSave.setRollbackContent(sspRollbackContent);
            recordToSave.save();

           //it creates manual rollback for SSP Only device
            boolean status=createManualRollbackBundle(context,sspRollbackContent);
            logger.error("Manual rollback for SPP_ONLY success?"+status);
            logger.info("SSP Rollback content saved successfully");
            // The bundle result is only logged; true is returned once the rollback record is
            // saved, whether or not the manual rollback bundle was created.
            return true;
        } catch (Exception e) {

            // Any exception in the fetch, merge or save gets the context error FTD_SSP_006 and, on
            // the status message, SSPERROR503 with the exception message as error string.
            logger.error("Exception while reading sqlite db", e);
            context.put("errorCode", SspErrorsEnum.FTD_SSP_006.getErrorCode());
            context.put("errorString", SspErrorsEnum.FTD_SSP_006.getErrorString());
            updateDeploymentStatus(com.cisco.ngfw.messages.SspErrorsEnum.SSPERROR503.getErrorCode(),e.getMessage());

            return false;
        }
    }

    /**
     * it calls deployment helper method to execute steps to create manual rollback bundle
     * @param context
     * @param sspRollbackContent
     * @return
     */
    private boolean createManualRollbackBundle(DeploymentContext context, String sspRollbackContent) {
        logger.debug("Creating Manual rollback bundle");
        // The transaction id is read from the success archive under DEPLOY_PREFIX rather than
        // taken from the context, and it fills the MANUAL_ROLLBACK_ARCHIVE_PATH format that names
        // the new bundle.
        String transactionId = FileOperations.findTransactionIdFromPolicyBundleTar(
                Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);
        String manualRollbackFileName = String.format(Constants.MANUAL_ROLLBACK_ARCHIVE_PATH, transactionId);

        // Existing manual rollback files under DEPLOY_PREFIX are removed before the new bundle is
        // created.
        FileOperations.deleteFilesMatchingPattern(Constants.DEPLOY_PREFIX, Constants.MANUAL_ROLLBACK_FILE_NAME);
        boolean status=DeploymentHelper.createManualRollbackPolicyBundle(context,transactionId,manualRollbackFileName,
                sspRollbackContent);

        return status;
    }

    /**
     * @param context
     * @param dbHandler
     * @return
     */
    protected boolean applySspConfig(DeploymentContext context, DeploymentDbHandler dbHandler) {

        try {

            // Rows are used in the order the handler returns them, and each is folded into the
            // running JSON.
            List<SspConfigTable> sspConfigList = dbHandler.getSspConficTableContent();

            // Fetch ini_config initially
            String mergedJson = SspRollbackRecord.getIniConfig(context.getTransactionId());

            // Each merge takes the previous merge's output as its input together with the row's
            // level, payload and other keys; with no rows, the initial config is sent unchanged.
            for (SspConfigTable eachSspConf : sspConfigList) {

                mergedJson = SspPlugin.getMergedJson(eachSspConf.getLevel(), mergedJson, eachSspConf.getJsonPayload(),
                        eachSspConf.getOtherKeysJson());
            }

            // A null merged JSON, for example when there are no rows and getIniConfig returned
            // null, skips the PUT and reports FTD_SSP_004 in the context with SSPERROR400 on the
            // status message.
            if (null != mergedJson) {
                RestRequest resReq = new RestRequest();
                // The whole merged configuration goes in one PUT; as with the GET, a null or empty
                // response is a failure handled by parseResponse.
                resReq.setUrn("/api");
                resReq.setRequest(mergedJson);

                SspRestCommunicator.getInstance().handlePutRequest(resReq);
                if (null == resReq.getResponse() || resReq.getResponse().isEmpty()) {
                    parseResponse(context,resReq);
                    return false;
                }
            } else {
                context.put("errorCode",SspErrorsEnum.FTD_SSP_004.getErrorCode());
                context.put("errorString",SspErrorsEnum.FTD_SSP_004.getErrorString());

                updateDeploymentStatus(com.cisco.ngfw.messages.SspErrorsEnum.SSPERROR400.getErrorCode(),
                                        com.cisco.ngfw.messages.SspErrorsEnum.SSPERROR400.getErrorString());
                return false;

            }
            logger.info("SSP Configuration applied successfully");
            return true;
        } catch (Exception e) {

            // Any exception while reading rows, merging or sending ends here with FTD_SSP_006 and
            // SSPERROR503 carrying the exception message.
            context.put("errorCode", SspErrorsEnum.FTD_SSP_006.getErrorCode());
            context.put("errorString", SspErrorsEnum.FTD_SSP_006.getErrorString());
            updateDeploymentStatus(com.cisco.ngfw.messages.SspErrorsEnum.SSPERROR503.getErrorCode(), e.getMessage());

            return false;
        }
    }

    /**
     * Uses the error code and string set on the request when both are non-null; if either is null
     * it falls back to FTD_SSP_003 in the context and SSPERROR102 plus a rollback log line on the
     * status message.
     */
    protected void parseResponse(DeploymentContext context,RestRequest resReq) {

        if (resReq.getErrorCode() != null && resReq.getErrorString() != null) {
            context.put("errorCode", resReq.getErrorCode());
            context.put("errorString", resReq.getErrorString());
            updateDeploymentStatus(resReq.getErrorCode(), resReq.getErrorString());

        } else {
            context.put("errorCode", SspErrorsEnum.FTD_SSP_003.getErrorCode());
            context.put("errorString", SspErrorsEnum.FTD_SSP_003.getErrorString());
            updateDeploymentStatus(com.cisco.ngfw.messages.SspErrorsEnum.SSPERROR102.getErrorCode(),
                                    com.cisco.ngfw.messages.SspErrorsEnum.SSPERROR102.getErrorString(),"SSP Deploy failed, moving to SSP Rollback state");
        }
    }

    /**
     * Writes into the context's shared DeploymentStatus message, so a later call overwrites
     * earlier error details; the status is always FAILURE and the timestamp and transaction id are
     * refreshed on each call.
     */
    private void updateDeploymentStatus(String errCode, String errStr) {

        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        deploymentStatusMsg.setErrorCode(errCode);
        deploymentStatusMsg.setErrorString(errStr);
        deploymentStatusMsg.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatusMsg.setTimestamp(System.currentTimeMillis());
        deploymentStatusMsg.setTransactionId(deploymentContext.getTransactionId());
    }
    /**
     * Same as the two-argument form plus a log text on the status message, which the shorter form
     * leaves untouched.
     */
    private void updateDeploymentStatus(String errorCode, String errorString, String log) {

        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        updateDeploymentStatus(errorCode, errorString);
        deploymentStatusMsg.setLog(log);

    }
}
