/*
 * Fetches the SSP configuration over REST into a freshly emptied temporary directory, unpacks the
 * deploy-folder success archive into the same directory, and repacks everything there into a new
 * archive. It then copies that archive back over the deploy-folder archive. The instance field
 * status is shared by phaseExecute, the copy helper and the event handler, and each step runs only
 * while it is still true, so a peer-failed cluster event can make the phase report failure.
 * postProcess resets status to true. On failure, getRollbackPhases chooses its message from a
 * context flag that the fetch sets when the HTTP service check fails.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.external.sspconverters.SspPlugin;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.utils.FileUtil;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.TarUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GenerateSspConfig extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(GenerateSspConfig.class);

    /**
     * Starts true and is only ever set to false during a run, by a failing step or by a
     * peer-failed event. postProcess restores it; if the instance is reused without that reset, a
     * later run would skip every step and fail.
     */
    private boolean status=true;

    @Override
    public boolean phaseExecute() {
        DeploymentContext context = getDeploymentContext();
        logger.info("During New Node join case in a KP device, Fetching SSP config using URL from MIO");

        // The MIO URL comes from the manager properties, with a constant default as fallback.
        String url = NgfwMgrPropUtil.getProperty(Constants.SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_KEY, Constants.SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_DEFAULT_VALUE);
        String relocatedPath = null;
        File sspConfigDir = new File(Constants.SSP_DEPLOY_PREFIX_TEMP);

        // Any leftover temp directory is removed first, because every file under it is packed
        // later. The rebuilt archive should hold only the newly fetched config and the freshly
        // extracted bundle.
        if(sspConfigDir.exists()){
            try {
                FileUtil.deleteTree(sspConfigDir);
            } catch (Throwable ex) {
                logger.error("Exception : " + ex);
               status=false;
            }
        }

        // File.mkdir creates only the last path element, so this fails if the parent directory
        // does not exist.
        if(status==true && !sspConfigDir.mkdir()){
            logger.debug("Unable to create directory " + sspConfigDir.getAbsolutePath());
            status=false;
        }

        // When this fails because the HTTP check failed, the context flag IsHttpServiceFailure has
        // been set, and getRollbackPhases reads it to choose its error message.
        if(status==true && !getSspConfigFromMIO(context, url)){
            logger.debug("Unable to get SSP config from MIO, So couldn't create file : " + Constants.SSP_CONFIG_FILE_NAME);
            status=false;
        }

        if(status==true) {
            // The helper uses this file object only for logging; the config file ends up in the
            // archive because it already lies in the temp directory that gets packed.
            Path path = Paths.get(Constants.SSP_DEPLOY_PREFIX_TEMP, Constants.SSP_CONFIG_FILE_NAME);
            File sspConfigFile = new File(path.toAbsolutePath().toString());
            // The deploy-folder archive is both the input that gets unpacked and, after
            // movePolicyBundle, the target that the rebuilt copy overwrites.
            relocatedPath = Paths.get(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME).toAbsolutePath().toString();
            logger.debug("relocatedPath=" + relocatedPath);

            // Returns the rebuilt archive's path inside the temp directory, the input path
            // unchanged when the name has neither a .tgz nor a .tar.gz suffix, or null if
            // extracting or repacking threw.
            relocatedPath = addSspConfigFiletoCurrentPolicyBundle(relocatedPath, sspConfigFile);
            logger.info("relocatedPath " + relocatedPath);

            if(relocatedPath != null) {
                logger.info("About to move policy current-policy-bundle");
                // A failed copy is logged and sets status to false, since the deploy folder
                // keeps the old bundle.
                movePolicyBundle(relocatedPath);
            } else {
                // null means extraction or repacking threw, so nothing is copied to the deploy
                // folder.
                status=false;
            }
        }
        return status;
    }

    @Override
    public void postProcess() {
        super.postProcess();
        // Resets the shared flag so the next run of this phase starts from success.
        status=true;
    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in GenerateSspConfig Phase");

        // Events that DeploymentHelper lists as ignorable for this phase are dropped before the
        // switch.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.GENERATESSPCONFIG.toString(), msg);
        if (isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), Phases.GENERATESSPCONFIG.toString()));
            return;
        }

        switch (msg.getName()) {
            case "Cluster-Node-State-Event":
                // Only a peer-failed node state is acted on; any other state of this event leads
                // straight to break.
                if (DeploymentHelper.getStateFromNSE(msg) == HaNodeState.HA_STATE_PEER_FAILED) {
                    DeploymentHelper.handlePeerFailedNSEOnActive(msg, deploymentContext);
                    // Marks the phase failed; if the event arrives mid-run, the remaining status
                    // checks in phaseExecute skip the later steps.
                    status = false;
                }
                break;
            default:
                logger.debug("Ignoring " + msg.getName() + " in GenerateSspConfig Phase");
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        String errorMessage;
        // The null check comes before the Boolean cast because only getSspConfigFromMIO puts this
        // key, and only when the HTTP check fails; a missing key yields the generic message.
        if (context.get("IsHttpServiceFailure") != null && (Boolean) context.get("IsHttpServiceFailure")) {
            errorMessage = "App Sync failed since http service is not up on active device";
        } else {
            errorMessage = "SSP Config Generation Failure";
        }
        // Reports the new-node-join failure with the chosen message and sends the app sync done
        // message before the default active rollback phases are returned.
        DeploymentHelper.handleNJFailuresOnMasterAndSendAppSyncDoneMsg(context, errorMessage);
        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
    }

    /******
     * Private method to fetch the SSP config from MIO
     * and writing it to a file.
     ******/
    private boolean getSspConfigFromMIO(DeploymentContext context, String url) {
        logger.info("Entered getSspConfigFromMIO");
        boolean isHttpUp = false;
        BufferedWriter output = null;
        // The writer is opened before the HTTP check, so an empty config file is created or
        // truncated even when the fetch is abandoned.
        File sspConfigFile = new File(Constants.SSP_DEPLOY_PREFIX_TEMP + Constants.SSP_CONFIG_FILE_NAME);
        try {
            logger.debug("SSP config filename is : " + Constants.SSP_CONFIG_FILE_NAME);
            output = new BufferedWriter(new FileWriter(sspConfigFile));
            RestRequest getReq = new RestRequest();
            getReq.setUrn(url);
            // When the HTTP service is down, the flag is stored in the shared context and false is
            // returned without sending the request; the finally block still closes the writer.
            isHttpUp = DeploymentHelper.checkHttpServiceStatus();
            if(!isHttpUp){
                context.put("IsHttpServiceFailure", true);
                return false;
            }
            // The communicator puts the reply into the same request object, and success is judged
            // only by a non-null, non-empty response.
            SspRestCommunicator.getInstance().handleGetRequest(getReq);

            if (null != getReq.getResponse() &&
                    !getReq.getResponse().isEmpty()) {
                logger.debug("SSP config got from MIO length is : " + getReq.getResponse().length());
                // The response passes through SspPlugin.mergePasswordFields before it is written.
                // Closing here flushes the writer so the logged file length reflects the written
                // data.
                output.write(SspPlugin.mergePasswordFields(getReq.getResponse()));
                output.close();
                logger.debug("SSP Config file got created successfully with name : " + sspConfigFile.getAbsolutePath() + " and its length is : " +sspConfigFile.length() );
                return true;
            } else {
                logger.debug("Unable to get SSP config from MIO");
                output.close();
                return false;
            }
        }catch(Exception ex){
            // Any exception from the writer or the request is logged, and the method falls through
            // to return false.
            logger.error("Unable to get SSP config from MIO : Exception : " + ex);
        }
        finally{
            if(output!=null) {
                try {
                    output.close();
                } catch(Exception ex) {
                    logger.error("Exception : " + ex);
                }
            }
        }
        logger.info("Exit getSspConfigFromMIO");
        return false;

    }



    /******
     * Private method to add Ssp config file to the current-policy-bundle.tgz at runtime.
     ******/
    private String addSspConfigFiletoCurrentPolicyBundle(String relocatedPath, File sspConfigFile) {
        logger.info("Adding ssp config file to policy-bundle");
        try {

            File tarFile = new File(relocatedPath);
            if (tarFile.getName().endsWith(".tgz")
                    || tarFile.getName().endsWith(".tar.gz")) {
                logger.debug("Its either .tgz or .tar.gz file : "+tarFile.getAbsolutePath());
                logger.debug("SspConfig file is : "+sspConfigFile.getAbsolutePath());
                File destination = new File(Constants.SSP_DEPLOY_PREFIX_TEMP);
                //extract the policy bundle into the SSP temp folder
                TarUtil.extractTarFile(tarFile, destination);
                logger.debug("Able to extract file "+tarFile.getAbsolutePath() + " to " + Constants.SSP_DEPLOY_PREFIX_TEMP + " successfully");
                // The rebuilt archive takes the deploy archive's file name but is placed inside
                // the temp directory being packed.
                tarFile = new File(Constants.SSP_DEPLOY_PREFIX_TEMP + Constants.SUCCESS_ARCHIVE_NAME);
                List<File> listOfFiles = new ArrayList<File>();
                // Files are listed before the new archive is created, so the archive does not
                // include itself. The list holds the fetched config file plus whatever was
                // extracted.
                FileOperations.getListOfFilesInDirectory(destination, listOfFiles);
                logger.debug("Number of files in the location : "+destination +" are : "+listOfFiles.size());
                //re-create the policy bundle from all files in the SSP temp folder
                FileOperations.createTarFile(tarFile, listOfFiles.toArray(new File[0]));//converting to array as createTarFile method exposes that way only
                logger.debug("Tarfile after creating is : "+ tarFile.getAbsolutePath() + " and its size is : "+tarFile.length());
                return relocatedPath= tarFile.getAbsolutePath();
            }
        }catch (Exception ex){
            logger.error("Exception : "+ex);
            logger.debug("Unable to extarct or create tar file " + relocatedPath + " to " + Constants.SSP_DEPLOY_PREFIX_TEMP + " successfully");
            return null;
        }
        // Reached only for names without either suffix: nothing is extracted and the input path is
        // returned as is.
        logger.info("Successfully added ssp config file to policy-bundle");
        return relocatedPath;
    }


    /******
     * Private method to copy the policy-bundle into the deploy folder.
     ******/
    private void movePolicyBundle(String relocatedPath) {
        try {
            logger.info("Moving current-policy-bundle.tgz under deploy folder");
            // The destination is the same deploy path that was unpacked at the start, so a
            // successful copy replaces it with the bundle that contains the SSP config.
            if (!FileOperations.copy(relocatedPath , Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME )) {
                logger.error("Moving to deploy folder failed");
                status=false;
            }
        } catch (Exception e) {
            // An exception is treated like a false return from the copy: it is logged and marks
            // the phase failed.
            logger.error("Moving to deploy folder failed due to " + e.getMessage());
            status=false;
        }
    }
}
