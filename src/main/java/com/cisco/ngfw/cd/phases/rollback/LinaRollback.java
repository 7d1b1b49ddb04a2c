/*
 * Restores the Lina running configuration after a failed deployment. phaseExecute calls
 * loadLinaStartupConfig, which gets rollback CLI for the failing chunk and command from the policy
 * deployment database through getRollbackCli, or falls back to a fixed
 * clear-and-reload-startup-config list. It wraps the commands in a configuration message, stores
 * it in the context under CONFIG_XML, and passes the context to LinaHelper to send. Device events
 * that arrive during the phase are filtered and forwarded as cluster config messages. The phase
 * reports success even when the send fails, and it declares no rollback phases of its own.
 */
package com.cisco.ngfw.cd.phases.rollback;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.data.PolicyRollbackInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinaRollback extends AbstractDeploymentPhase {
    private static Logger logger = Logger.getLogger(LinaRollback.class);

    protected StartDeployment startDeploymentMessage = null;

    /**
     * Handles notifications from the ftd device; ignorable ones are skipped, the rest are processed as cluster
     * config messages.
     *
     * @param msg Notification from ftd
     */

    @Override
    public void handleFtdEvent(MessageType msg) {

        // Only events not filtered out for the LINA_ROLLBACK phase reach cluster config
        // processing; filtered ones are dropped without logging.
        boolean isIgnorableEvent =
            DeploymentHelper.shouldIgnoreEvent(Phases.LINA_ROLLBACK.toString(), msg);

        if (!isIgnorableEvent) {
            DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.LINA_ROLLBACK);
        }
    }

    /**
     * This will prepare the lina config rollback cli and send it to ftd
     */
    public void loadLinaStartupConfig(DeploymentContext context) throws InterruptedException, MessageHandlerException, Exception {

        logger.info("Into loadLinaStartupConfig");
        MessageType clearConfigMsg = null;
        String clusterGroupName = null;

        //cluster group name of the master, added to the default rollback cli

        if (EnumeratedDeploymentModes.CLUSTER_MASTER == deploymentContext.getDeploymentMode()) {
            NodeDetails nodeDetails = NodeDetailsDBHandler.getInstance().getMasterNodeDetails();
            clusterGroupName = nodeDetails.getClusterName();
        }
        List<String> commands = getRollbackCli(context, clusterGroupName);

        // A null list comes back when the database lookup throws before a list is read, and an
        // empty list is handled the same way. The fallback clears the whole running config,
        // re-enters the cluster group to drop the member limit, and copies startup-config into
        // running-config, all sent as ha-replace.
        if (commands == null || commands.isEmpty()) {
            commands = new ArrayList<String>();
            logger.debug("Returning default cli");
            commands.add("clear configure all");
            commands.add("clear config service-policy");
            commands.add("clear config policy-map");
            commands.add("clear config class-map");

            if (null != clusterGroupName && !clusterGroupName.isEmpty()) {
                commands.add("cluster group " + clusterGroupName);
                commands.add("no cluster-member-limit");
            }

            commands.add("copy /noconfirm startup-config running-config");
            // Off-box deployments also get the DDNS update command appended after the reload.
            if (!HelperUtils.isOnBox()) {
                commands.add(Constants.UPDATE_DDNS_SERVER);
            }
            clearConfigMsg = LinaHelper.prepareConfigurationMsg(commands, "ha-replace", true, false);

        } else {
            // CLI from the database is merged unless it contains clear configure all. Example: a
            // null policy DB path makes getRollbackCli return its own default list, which contains
            // that command, so it is sent as ha-replace and, off-box, gains the DDNS line here.
            String action = "merge";

            if (commands.contains("clear configure all")) {
                action = "ha-replace";
                if (!HelperUtils.isOnBox()) {
                    commands.add(Constants.UPDATE_DDNS_SERVER);
                }
            }
            clearConfigMsg = LinaHelper.prepareConfigurationMsg(commands, action, true, false);
        }
        // The message goes into the shared context under CONFIG_XML before the send, because
        // sendConfigXML receives only the context.
        context.put("CONFIG_XML", clearConfigMsg);
        try {
            LinaHelper.sendConfigXML(context);
        } catch (InterruptedException ie) {
            throw ie;
        } catch (MessageHandlerException mhe) {
            throw mhe;
        } catch (Exception ex) {
            DeploymentStatus status = context.getDeploymentStatusMsg();
            status.appendLog("Lina config ROLLBACK failure log");
            Object linaOutput = context.get("errorString");
            if (linaOutput != null) {
                status.setLinaOutput(linaOutput.toString());
            }
        }
    }

    /**
     * gets the rollback cli information based on the lina failure index
     *
     * @param context
     * @param clusterGroupName
     * @return the rollback cli
     */

    private List<String> getRollbackCli(DeploymentContext context, String clusterGroupName) {

        logger.info("getting rollback cli from deployment DB");
        String dbName = Util.relocate(context.getPolicyDbPath());
        List<String> commands = null;
        if (dbName != null) {

            // The database is connected on each call and disconnected in finally, even when the
            // query throws. An exception before the list is read leaves commands null, so the
            // caller builds its own default list.
            DeploymentDbHandler deploymentDbHandler = new DeploymentDbHandler();
            try {
                deploymentDbHandler.connect(dbName);
                int errorIndex = context.getLinaErrorIndex();
                // The rollback row is keyed by the chunk before the current index plus the error
                // index. For example, a current index of 3 and an error index of 5 query chunk 2,
                // command 5.
                int chunkIndex = context.getLinaCurrentIndex() - 1;
                logger.info("The cli error index is " + errorIndex);
                PolicyRollbackInfo policyRollbackInfo = deploymentDbHandler.getPolicyRollbackInfoTableContent(chunkIndex, errorIndex);

                logger.info("PolicyRollbackInfo : " + policyRollbackInfo.toString());
                commands = policyRollbackInfo.getRollbackCliAsList();
                // Stores the row's rollback-required flag in the context as a Boolean under
                // APP_CONFIG_SIGNAL_ROLLBACK.
                context.put("APP_CONFIG_SIGNAL_ROLLBACK", Boolean.valueOf(policyRollbackInfo.isRollbackRequired()));

            } catch (Exception e) {
                logger.error("Exception", e);
            } finally {
                deploymentDbHandler.disconnect();
            }
        } else {

            // This list lacks the DDNS line, which loadLinaStartupConfig adds for off-box
            // deployments.
            logger.info("Returning default rollback cli as policy DB path is null");
            commands = new ArrayList<String>();
            commands.add("clear configure all");
            commands.add("clear config service-policy");
            commands.add("clear config class-map");
            commands.add("clear config policy-map");

            if (null != clusterGroupName && !clusterGroupName.isEmpty()) {
                commands.add("cluster group " + clusterGroupName);
                commands.add("no cluster-member-limit");
            }

            commands.add("copy /noconfirm startup-config running-config");

        }

        logger.debug("Returning cli" + commands);

        return commands;

    }

    /**
     * This will be executed by framework
     */
    @Override
    public boolean phaseExecute() {

        DeploymentContext context = getDeploymentContext();
        String errorContent;

        boolean isLinaRollbackSuccess = true;
        // Every failure is caught and logged here, so the framework never sees an exception from
        // this phase.
        try {
            loadLinaStartupConfig(context);
        } catch (InterruptedException ie) {
            logger.error("Error in Lina rollback Phase", ie);
            errorContent = "Error in Lina rollback Phase  " + ie.getMessage();
            isLinaRollbackSuccess = false;
        } catch (MessageHandlerException mhe) {
            logger.error("Error in Lina rollback Phase", mhe);
            errorContent = "Error in Lina rollback Phase due to  " + mhe.getMessage();
            isLinaRollbackSuccess = false;
        } catch (Exception exp) {
            logger.error("Error in Lina rollback Phase", exp);
            errorContent = "Error in Lina rollback Phase due to  " + exp.getMessage();
            isLinaRollbackSuccess = false;
        }

        // always true so that the rest of the rollback flow runs
        return true;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Returning null declares no rollback phases, so a failure while rolling back is only
        // logged.
        logger.error("Rollback flow failed - Catastrophic Failure. Attempt Deploy again");
        return null;
    }

}
