/*
 * Trims the policy bundle on an HA active node by leaving out AnyConnect packages the standby peer
 * already holds with the same MD5 checksum. phaseExecute drives the flow: it builds one "failover
 * exec mate verify /md5" command per package file listed in the deployment DB, sends them through
 * the Lina show-command handler, and parses the replies into a name-to-checksum map. Files whose
 * DB checksum matches the peer's are removed by rebuilding the archive under a temp directory, and
 * that rebuilt archive is copied over the original. The deployment context carries the command
 * list and the replies between steps, so determineAnyConnectPackages must run before
 * getParsedPeerPkgMap. Most failures after the DB lookup keep the unmodified bundle and still
 * return true.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.AnyConnectPackagesOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.LinuxSystemCommand.CommandResult;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This phase removes from the policy-bundle the AnyConnect packages that are already on the Standby device
 * with a matching checksum.
 *
 */

public class AnyConnectOptimization extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(AnyConnectOptimization.class);

    @Override
    public boolean phaseExecute() {
        
        // On-box devices skip the whole phase and report success without touching the archive.
        if(HelperUtils.isOnBox()){
        	logger.info("Device is OnBox skipping AnyConnectOptimization phase....");
        	return true;
        }

        DeploymentContext context = getDeploymentContext();

        boolean isMd5SumRequired = isMD5SumRequiredForLinaFiles(context);

        // Both conditions are checked together so the peer status can tell the two failure cases
        // apart below.
        if (!isMd5SumRequired || !DeploymentHelper.checkPeerAliveStatusFromContext(context)) {
            // Reaching here with the peer alive means the MD5 check was not required, so the mode
            // or type did not qualify, and the phase returns false.
            if (DeploymentHelper.checkPeerAliveStatusFromContext(context)) {
                logger.info("Device is not HA_ACTIVE or Deployment Type is not " +
                        "NORMAL_DEPLOYMENT/LINA_ONLY_DEPLOYMENT");
                return false;
            } else {
                logger.info("Peer is not alive.... Continuing with unoptimized policy-bundle.");
                return true;
            }
        }
        // isMD5SumRequired = true
        List<LinaFileInfo> linaFilesFromDb =
                HelperUtils.getLinaFilesFromLinaFileDeployment(context);

        // With no DB file entries no commands could be built, so the bundle is left as is.
        if (linaFilesFromDb.isEmpty()) {
            logger.info("No AnyConnect Packages in DB.");
            return true;
        }

        try {
            // Errors while querying the peer are only logged; the parse step below then finds no
            // replies in the context and yields an empty map.
            determineAnyConnectPackages(context, linaFilesFromDb);
        } catch (Exception e) { // handle all errors
            logger.info("Encountered exception when trying to determine AnyConnect packages"); 
        }

        Map<String, String> parsedPeerPkgMap = getParsedPeerPkgMap(context);

        // Continue with unoptimized Policy-Bundle
        if (null == parsedPeerPkgMap) {
            logger.info("Parsed Peer Package Map is null... continuing with unoptimized policy-bundle.");
            return true;
        }

        if (parsedPeerPkgMap.isEmpty()) {   // don't need to remove anything
            logger.info("There are no AnyConnect Packages available on Standby.");
            return true;
        }
        // Only files present on the peer with an identical checksum end up in this list; every
        // other file stays in the bundle.
        List<LinaFileInfo> deleteLinaFilesList = getDeleteLinaFilesList(linaFilesFromDb, parsedPeerPkgMap);

        //Check if deleteLinaFilesList is empty
        if (deleteLinaFilesList.isEmpty()) {
            logger.info("No anyconnect packages to delete from policy-bundle");
            return true;
        }

        // The same archive path is both the source for the rebuild and the final destination of
        // the copy.
        String tempArchivePath = removeLinaFilesFromArchive(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME, deleteLinaFilesList);

        // Continue with unoptimized Policy-Bundle
        if (null != tempArchivePath) {
            // The rebuilt archive is copied over the original only when the rebuild returned a
            // path; a non-zero exit value leaves the original archive in place.
            CommandResult cmdResult = updatePolicyBundle(tempArchivePath, Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
            if (0 == cmdResult.exitValue) {
                logger.info("Moving archive from archiveSrcPath " + tempArchivePath + " to archiveDstPath " +
                        (Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME) + " Succeeded.");
            } else {
                logger.info("Moving archive from archiveSrcPath " + tempArchivePath + " to archiveDstPath " +
                        (Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME) + " Failed.");
                logger.info("Continuing with unoptimized policy-bundle.");
            }
        } else {
            logger.info("Temp folder creation Failed. Continuing with policy-bundle received from CCM.");
        }
        return true;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
        // The error text is kept in the context under APP_FAILURE_DETAILS as well as logged.
        logger.info("Deployment failed in AnyConnectOptimization phase due to " + error);
        context.put("APP_FAILURE_DETAILS", error);
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

        // When the HA failure happened on this node, the rollback parameters are updated first; on
        // KP a cluster rollback request message is also sent.
        if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            if (Util.isKP()) {
                DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
                MessageHelper.sendClusterAppConfRollbackRequest(context);
            } else {
                DeploymentHelper.updateRollbackParams(context);
            }
        }

        // The rollback phase list is looked up by name, with a separate name on KP.
        if (Util.isKP()) {
            return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SSP_ROLLBACK");
        } else {
            return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
        }
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        logger.info("Received message in AnyConnectOptimization Phase = " + msg.getName());
        return false;
    }

    /**
     * Returns true only when the mode is HA_ACTIVE and the type is NORMAL, LINA_ONLY or ROLLBACK
     * deployment; a null mode or null type gives false.
     */
    private boolean isMD5SumRequiredForLinaFiles(DeploymentContext deploymentContext) {

        boolean canSendLinaFileClisToLina = false;

        if (null != deploymentContext.getDeploymentMode()) {

            if (EnumeratedDeploymentModes.HA_ACTIVE == deploymentContext.getDeploymentMode() &&
                    null != deploymentContext.getDeploymentType() && (EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.equals(deploymentContext.getDeploymentType()) ||
                    EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT.equals(deploymentContext.getDeploymentType()) ||
                    EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT.equals(deploymentContext.getDeploymentType()))) {
                canSendLinaFileClisToLina = true;
            }
        }
        return canSendLinaFileClisToLina;
    }

    /**
     * Sends the given commands through the Lina show handler by temporarily swapping them in as
     * SHOW_COMMANDS, and stores the cleaned replies in the context under the command-prefix string
     * as key. An InterruptedException is only logged; a MessageHandlerException is logged and
     * rethrown.
     */
    private void getCommandResponseMap(Context context, String[] INIT_COMMANDS) throws MessageHandlerException, TimeoutException {

        try {
            // The handler reads the commands to run from SHOW_COMMANDS in the context, which is
            // why the list is swapped in before the call.
            CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();

            //saving the default SHOW_COMMANDS temporarily so they can be restored afterwards.
            String[] SHOW_COMMANDS = (String[]) context.get("SHOW_COMMANDS");

            //setting the INIT_COMMANDS in the context to get response.
            context.put("SHOW_COMMANDS", INIT_COMMANDS);
            context.put("LIST_ANY_CONNECT_PACKAGES_COMMANDS", INIT_COMMANDS);  //Also keep the modified commands under LIST_ANY_CONNECT_PACKAGES_COMMANDS.

            //sending the commands and collecting their responses.
            Map<String, Object> showResponseMap = msgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
            for (Map.Entry<String, Object> entry : showResponseMap.entrySet()) {
                // Each reply loses every line that ends in "Done!" together with its newline,
                // since "." does not match a newline; a reply of "Verifying ... Done!\n" followed
                // by the checksum line keeps only the checksum line.
                String newValue = ((String) entry.getValue()).replaceAll(".*Done!\\n", "");
                showResponseMap.replace(entry.getKey(), newValue);
            }
            //adding the response in the context
            context.put("failover exec mate verify /md5 disk0:/csm/", showResponseMap);

            //Restoring the default SHOW_COMMANDS in the context map.
            context.put("SHOW_COMMANDS", SHOW_COMMANDS);

        } catch (InterruptedException e) {
             // The interrupt is swallowed here, so the caller sees a normal return with no replies
             // stored.
             logger.error("Error while processing show commands", e);
        } catch (MessageHandlerException e) {
            logger.error("Error while sending show commands", e);
            throw e;
        }
    }

    /**
     * Keeps only DB entries whose name ends in "pkg" and turns each into a verify command on the
     * peer's disk0:/csm/ folder; a file named a.pkg yields "failover exec mate verify /md5
     * disk0:/csm/a.pkg".
     */
    private void determineAnyConnectPackages(Context context, List<LinaFileInfo> linaFilesFromDb) throws MessageHandlerException, TimeoutException {

        ArrayList<String> INIT_COMMANDS = new ArrayList<String>();
        for (LinaFileInfo file : linaFilesFromDb) {
            // Entries with a null name or another ending produce no command, so they can never
            // match a peer checksum later.
            if (null != file.getName() && file.getName().endsWith("pkg")) {
                String command = "failover exec mate verify /md5 disk0:/csm/" + file.getName();
                INIT_COMMANDS.add(command);
            }
        }

        // The list is turned into a String[] because the handler and the context store the
        // commands as an array.
        Object objArr[] = INIT_COMMANDS.toArray();
        String INIT_COMMANDS_STR[] = Arrays.copyOf(objArr, objArr.length, String[].class);

        getCommandResponseMap(context, INIT_COMMANDS_STR);
    }

    /**
     * Reads the replies stored by getCommandResponseMap and merges each parsed package map into
     * one map. It returns an empty map when the key is missing or parsing throws partway, and
     * keeps whatever was merged before the error.
     */
    private Map<String, String> getParsedPeerPkgMap(DeploymentContext context) {
        Map<String, String> parsedPeerPkgMap = null;
        try {
            parsedPeerPkgMap = new HashMap<String, String>();
            if (null != context.get("failover exec mate verify /md5 disk0:/csm/")) {
                Map<String, String> peerPkgMap = (Map<String, String>) context.get("failover exec mate verify /md5 disk0:/csm/");
                for (Map.Entry<String, String> eachCliEntry : peerPkgMap.entrySet()) {
                    String cli = eachCliEntry.getKey();
                    // Only replies to verify commands are parsed; if two replies name the same
                    // package, the later entry in iteration order wins.
                    if (cli.startsWith("failover exec mate verify /md5 disk0:/csm/")) {
                        ShowParser showParser = ShowParser.getParser("failover exec mate verify /md5 disk0:/csm/");
                        AnyConnectPackagesOutput po = (AnyConnectPackagesOutput) showParser.parse(eachCliEntry.getValue());
                        parsedPeerPkgMap.putAll(po.getPkgMap());
                    }
                }
                logger.info("AnyConnect Packages available on Standby: " + parsedPeerPkgMap.keySet().toString());
            } else {
                logger.info("FAILOVER_EXEC_MATE_VERIFY key not set in Context. Cannot Parse Peer's AnyConnect Packages.");
            }
        } catch (Exception e) {
             logger.error("Error while processing anyconnect package list from peer", e);
        }

        return parsedPeerPkgMap;
    }

    /**
     * Walks the DB files and selects those the peer reports with an equal checksum string. A file
     * missing on the peer or one with a different checksum is logged and kept in the bundle.
     */
    private List<LinaFileInfo> getDeleteLinaFilesList(List<LinaFileInfo> linaFilesFromDb, Map<String, String> parsedPeerPkgMap) {
        List<LinaFileInfo> deleteLinaFilesList = new ArrayList<LinaFileInfo>();

        for (LinaFileInfo linaFileInfo : linaFilesFromDb) {
            if (null != parsedPeerPkgMap.get(linaFileInfo.getName())) {
                if (linaFileInfo.getCheckSum().equals(parsedPeerPkgMap.get(linaFileInfo.getName()))) {
                    deleteLinaFilesList.add(linaFileInfo);
                } else {
                    logger.info(linaFileInfo.getName() + " package available on Standby but has a checksum mismatch.");
                }
            } else {
                logger.info(linaFileInfo.getName() + " package not available on Standby.");
            }
        }
        logger.info("There are " + deleteLinaFilesList.size() + " AnyConnect Packages to be removed from policy-bundle.");

        return deleteLinaFilesList;
    }

    /**
     * Maps each DB deploy path to where the file sits inside the temp copy of the archive. A path
     * containing DEPLOY_PREFIX has every occurrence replaced by DEPLOY_PREFIX_TEMP; any other path
     * is placed under DEPLOY_PREFIX_TEMP + "pkg", so "/a.pkg" becomes DEPLOY_PREFIX_TEMP +
     * "pkg/a.pkg".
     */
    private List<File> populateFilesToBeRemoved(List<LinaFileInfo> linaFilesToBeRemoved) {

        List<File> filesToBeRemoved = new ArrayList<File>();

        for (LinaFileInfo linaFileInfo : linaFilesToBeRemoved) {
            File file;

            if(linaFileInfo.getDeployPath().contains(Constants.DEPLOY_PREFIX)){

                String actualFileName = linaFileInfo.getDeployPath().replace(Constants.DEPLOY_PREFIX, Constants.DEPLOY_PREFIX_TEMP);
                file = new File(actualFileName);
            }else{
                file = new File(Constants.DEPLOY_PREFIX_TEMP + "pkg" + linaFileInfo.getDeployPath());
            }

            filesToBeRemoved.add(file);
            logger.info("Lina file to be removed from archive is : " + file.getAbsolutePath());
        }
        return filesToBeRemoved;
    }


    /**
     * Returns the path of the rebuilt archive, or null when the temp directory cannot be created
     * or any step throws, which tells the caller to keep the original bundle.
     */
    private String removeLinaFilesFromArchive(String relocatedPath, List<LinaFileInfo> linaFilesToBeRemoved) {

        try {
            File tempDirectory = new File(Constants.DEPLOY_PREFIX_TEMP);

            // A temp directory left from an earlier run is removed first; otherwise mkdir below
            // returns false and the rebuild is skipped.
            if(tempDirectory.exists()){
                logger.info("Deleting the older directory " + tempDirectory.getAbsolutePath());
                FileOperations.removeDirectory(Constants.DEPLOY_PREFIX_TEMP);
            }

            if (tempDirectory.mkdir()) {
                List<File> filesToBeRemoved = populateFilesToBeRemoved(linaFilesToBeRemoved);

                // The archive is rebuilt inside the temp directory without the listed files, and
                // the returned path replaces the input path as the result.
                relocatedPath = FileOperations.removeFilesAndRecreateArchive(relocatedPath,
                        Constants.DEPLOY_PREFIX_TEMP, Constants.ARCHIVE_NAME, filesToBeRemoved);
                logger.info("RelocatedPath is : " + relocatedPath);
            } else
            {
                logger.info("Unable to create tempDirectory " + tempDirectory.getAbsolutePath());
                relocatedPath = null;
            }

        } catch (Exception ex) {
            logger.error("Exception : " + ex);
            relocatedPath = null;
        }

        return relocatedPath;
    }

    /**
     * Wraps the boolean result of a file copy in a CommandResult so the caller can test exitValue
     * like a shell command: 0 for success, 1 for failure. The copy is timed under
     * SENSOR_APPLY_ARCHIVE_TIME, and the total is logged at trace level.
     */
    private CommandResult updatePolicyBundle(String archiveSrcPath, String archiveDstPath) {
        final int SUCCESS = 0;
        final int FAILURE = 1;

        TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SENSOR_APPLY_ARCHIVE_TIME);

        int result = FileOperations.copy(archiveSrcPath, archiveDstPath) ? SUCCESS : FAILURE;

        logger.info("Result of moving archive with archiveSrcPath " + archiveSrcPath + " archiveDstPath " + archiveDstPath + " is " + result);

        // Return command-result object
        CommandResult cmdResult = new LinuxSystemCommand().new CommandResult(result);

        TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SENSOR_APPLY_ARCHIVE_TIME);
        logger.trace("Deployment Time in App Config ClusterPkgArchive Phase: " + TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.SENSOR_APPLY_ARCHIVE_TIME) + " milliseconds");

        return cmdResult;
    }
}
