/*
 * Restores the Lina running configuration from a saved backup during a manual rollback.
 * phaseExecute names the phase and runs loadLinaRollbackConfig, and reports failure by returning
 * false if that throws. loadLinaRollbackConfig edits the backup in place: it inserts the FIPS
 * enable CLI when the device is routed and FIPS is on, and it always inserts the DDNS update CLI,
 * both before the Cryptochecksum line. It then copies the edited file to the Lina-visible path,
 * stores a clear-and-copy command message in the context under CONFIG_XML, and sends it through
 * LinaHelper. The copied file is deleted whether the send succeeds or fails.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.parsers.ParseOutput;
import com.cisco.ngfw.cd.parsers.ShowFirewallOutput;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinaApplyManualRollback extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(LinaApplyManualRollback.class);

    @Override
    public boolean phaseExecute() {
        // Only set to true once loadLinaRollbackConfig returns without throwing.
        boolean isLinaRollbackSuccess = false;
        // The phase label is set before any work, so a failure is reported under this phase.
        deploymentContext.getDeploymentStatusMsg().setPhase("LINA_APPLY_MANUAL_ROLLBACK");

        try {
            loadLinaRollbackConfig();
            isLinaRollbackSuccess = true;
        } catch (Exception exp) {
            logger.error("Error in LinaApplyManualRollback Phase", exp);
        }

        return isLinaRollbackSuccess;
    }

    private void loadLinaRollbackConfig() throws InterruptedException, MessageHandlerException, Exception {
        logger.info("Into loadLinaRollbackConfig");
        // The backup under the DEPLOY_PREFIX "pkg" directory is the copy that gets edited.
        String linaRollbackConfigSrcPath = Paths.get(Constants.DEPLOY_PREFIX + "pkg",
                Constants.RUNNING_CONFIG_BACKUP_NAME).toString();
        // The destination file name is the same RUNNING_CONFIG_BACKUP_NAME that the copy CLI built
        // in addLinaApplyManualRollbackClisToContext reads from disk0:/.
        String linaRollbackConfigDstPath = Paths.get(DeploymentHelper.getLinaVisiblePath(),
                Constants.RUNNING_CONFIG_BACKUP_NAME).toString();

        // check the firewall mode; the fips cli is only re-added in routed mode
        boolean routedMode = true;
        // The "show firewall" entry is cast to ShowFirewallOutput. If it is missing, the calls
        // below throw and the phase fails.
        Map<String, ParseOutput> OutputMap = DeploymentHelper.determineDeviceVariables(deploymentContext);
        ShowFirewallOutput showFirewallOutput = (ShowFirewallOutput) OutputMap.get("show firewall");
        String firewallMode = showFirewallOutput.getFirewallMode();
        logger.debug("firewall mode is:" + firewallMode);
        // Any mode other than "Transparent" (case-insensitive) is treated as routed.
        if (firewallMode.equalsIgnoreCase("Transparent")) {
            routedMode = false;
        }
        // This is a scratch file: addCliToRunningConfigBackup writes here and then moves the
        // result over the source backup.
        String linaRollbackConfigModifiedSrcPath = Paths.get(Constants.DEPLOY_PREFIX + "pkg",
                Constants.RUNNING_CONFIG_BACKUP_MODIFIED_NAME).toString();

        if (routedMode) {
            logger.info("Transparent is set to OFF");
            Map<String, Object> OutputMapCCMode = DeploymentHelper.determineCCModeEnabledDetails(deploymentContext);
            String output = OutputMapCCMode.get(Constants.SHOW_RUNNING_CONFIG_FIPS).toString();
            logger.info("Output of cli show running-config fips - " + output);

            // FIPS is added only when the trimmed output equals FIPS_ENABLE exactly. The value of
            // FIPS_ENABLE is also the CLI that gets inserted.
            if (null != output && output.trim().equals(Constants.FIPS_ENABLE)) {

                addCliToRunningConfigBackup(linaRollbackConfigSrcPath, linaRollbackConfigModifiedSrcPath,
                        Constants.FIPS_ENABLE);
            }
        } else {
            logger.info("Transparent is set to ON");
        }

        // add cli
        addCliToRunningConfigBackup(linaRollbackConfigSrcPath, linaRollbackConfigModifiedSrcPath,
                Constants.UPDATE_DDNS_SERVER);

        // copy the backup to lina visible path
        FileOperations.copy(linaRollbackConfigSrcPath, linaRollbackConfigDstPath);

        // Add clis to get the backup config, so that it loads to lina
        addLinaApplyManualRollbackClisToContext();

        // send request to lina to load the backup config
        try {
            // The status is marked pending before the send, so a failure leaves it in that state.
            deploymentContext.setLinaConfigStatus("LINA_CONFIG_APPLY_PENDING");
            LinaHelper.sendConfigXML(deploymentContext);
        } catch (InterruptedException | MessageHandlerException ie) {
            // Interruptions and message-handler failures are rethrown without touching the
            // deployment status.
            throw ie;
        } catch (Exception ex) {
            // For any other failure, a log line and the "errorString" context value (if present)
            // are recorded on the status, and the exception is rethrown to phaseExecute.
            DeploymentStatus status = deploymentContext.getDeploymentStatusMsg();

            status.appendLog("Lina config Manual-Rollback failure log");
            Object linaOutput = deploymentContext.get("errorString");
            if (linaOutput != null) {
                status.setLinaOutput(linaOutput.toString());
            }
            throw ex;
        } finally {
            // Remove the file from FTD visible path
            FileOperations.removeFile(linaRollbackConfigDstPath);
        }
    }

    // Insert the given cli before the Cryptochecksum line of the running-config backup
    public void addCliToRunningConfigBackup(String linaRollbackConfigSrcPath,
            String linaRollbackConfigModifiedSrcPath, String cli) throws IOException {

        // Each call reads the output of the previous one. A backup of "a", "Cryptochecksum:x"
        // becomes "a", FIPS, "Cryptochecksum:x" after the FIPS call, then "a", FIPS, DDNS,
        // "Cryptochecksum:x" after the DDNS call.
        logger.info("Adding the cli " + cli + " to " + linaRollbackConfigSrcPath);

        // The writer truncates the scratch file, and both streams close before the move.
        try (BufferedReader br = new BufferedReader(new FileReader(linaRollbackConfigSrcPath));
                FileWriter fw = new FileWriter(linaRollbackConfigModifiedSrcPath);) {
            String line = br.readLine();
            while (line != null) {
                // The CLI goes before every line that starts with "Cryptochecksum". If there is no
                // such line, the output is the input re-written with system line separators and
                // nothing added.
                if (line.startsWith("Cryptochecksum")) {
                    fw.write(cli + System.lineSeparator());
                }
                fw.write(line + System.lineSeparator());
                line = br.readLine();
            }
        } catch (IOException e) {
            // A read or write error fails the phase and leaves the backup as it was.
            logger.error("Exception while modifying running-config-backup.txt " + e);
            throw e;
        }
        // The move is reached only when reading and writing finished without an IOException. It
        // replaces the source backup with the edited copy.
        FileOperations.move(linaRollbackConfigModifiedSrcPath, linaRollbackConfigSrcPath);
    }

    /**
     * Builds the command list in execution order: clear the configuration, add cluster settings
     * when applicable, then copy the backup into the running configuration.
     */
    private void addLinaApplyManualRollbackClisToContext() {
        String linaCopyCli = "copy /noconfirm disk0:/" + Constants.RUNNING_CONFIG_BACKUP_NAME + " system:running-config";
        MessageType clearConfigMsg = null;
        List<String> commands = new ArrayList<String>();
        commands.add("clear configure all");
        commands.add("clear config service-policy");
        commands.add("clear config policy-map");
        commands.add("clear config class-map");

        // Cluster commands are considered only on a cluster master, using the master node's stored
        // details.
        if (EnumeratedDeploymentModes.CLUSTER_MASTER == deploymentContext.getDeploymentMode()) {
            NodeDetails nodeDetails = NodeDetailsDBHandler.getInstance().getMasterNodeDetails();

            String clusterGroupName = nodeDetails.getClusterName();
            // With a null or empty cluster name, no cluster commands are added.
            if (null != clusterGroupName && !clusterGroupName.isEmpty()) {
                commands.add("cluster group " + clusterGroupName);
                commands.add("no cluster-member-limit");

            }
        }
        // The copy is appended last so that it runs after all the clear commands.
        commands.add(linaCopyCli);

        // The message is built with "ha-replace" and stored under CONFIG_XML in the context ahead
        // of the send in loadLinaRollbackConfig.
        clearConfigMsg = LinaHelper.prepareConfigurationMsg(commands, "ha-replace", true, false);
        deploymentContext.put("CONFIG_XML", clearConfigMsg);

    }

    /**
     * Errors and FTD events are not handled by this phase.
     */
    @Override
    public void onError(String error, DeploymentContext context) {

    }

    @Override
    public void handleFtdEvent(MessageType msg) {

    }

}
