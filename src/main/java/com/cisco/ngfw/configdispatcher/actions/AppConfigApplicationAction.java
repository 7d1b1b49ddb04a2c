/*
 * State-machine action for applying app configuration, with handlers for the cluster flow. doIt
 * keeps the StartDeployment and passes it to the app communicator. The other handlers report app
 * sync done to Lina and then queue the success trigger, apply an archive on a slave, or queue
 * slave success or failure triggers after a file copy. The checksum override adds a flag reset to
 * the inherited persistence. The one-argument abort handler uses the message kept by doIt, so it
 * expects doIt to have run first.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class AppConfigApplicationAction extends ChecksumHandler implements Action1<StartDeployment> {
    private static final Logger logger = Logger.getLogger(AppConfigApplicationAction.class);

    private StartDeployment startDeployment;

    public AppConfigApplicationAction(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator,
                                      BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    @Override
    public void doIt(StartDeployment message) {
        // Kept so the one-argument abort and timeout handler can reuse this message later.
        this.startDeployment = message;
        getAppCommunicator().applyAppConfig(startDeployment);
    }

    public void handleAppSynDoneRequestMessageForLina(StartDeployment startDeploymentMessage){
        // Lina is told that app sync is done for this node first; the success trigger then carries
        // the same StartDeployment back into the queue.
        getLinaCommunicator().sendClusterAppSyncDone(1, DeploymentInfo.getDeploymentInfo().getNodeId());
        ResponseTrigger trigger = new ResponseTrigger(
                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIG_APPLICATION_SUCCESS),StartDeployment.class, startDeploymentMessage);
        insertResponseTriggerIntoQ(trigger);
    }

    public void handleAppConfigApplicationOnSlave(String archiveFileName){
        logger.debug("Apply App config state, trying to apply conf on cluster slave node with path ="+ archiveFileName);
        // On a slave the config comes from an archive file path instead of a StartDeployment
        // message.
        getAppCommunicator().applyAppConfig(archiveFileName);
    }
    public void handleFileCopySuccessOnSlave(){
        // These slave triggers carry no payload; only the trigger type matters.
        ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_APPLY_SUCCESS));
        insertResponseTriggerIntoQ(trigger);
    }
    public void handleFileCopyFailureOnSlave(){
        ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_APPLY_FAILURE));
        insertResponseTriggerIntoQ(trigger);
    }
    @Override
    public void handleStartupCheckSumResponse(HashMapStringWrapper wrapper) {
        // The inherited method saves the checksums first; only then is the slave-prepare startup
        // checksum flag cleared.
        super.handleStartupCheckSumResponse(wrapper);
        ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        clusteringDeploymentGlobalVars.setStartUpChecksumDuringSlavePrepare(false);
    }

    public void handleClusterHoldAbortAndTimeouts(String error){
        // Delegates to the inherited two-argument overload with the StartDeployment saved by doIt,
        // which is null if doIt has not run.
        handleClusterHoldAbortAndTimeouts(error,startDeployment);
    }
}
