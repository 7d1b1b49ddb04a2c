/*
 * State-machine action for rolling back app configuration after a failed deployment. doIt first
 * rolls back SSP on KP devices that have a standby deploy transaction id. It then rolls back the
 * app config, appends the outcome to the deployment status log and enqueues the next trigger. That
 * trigger depends on the result, the deployment mode and two cluster flags. The two goto helpers
 * enqueue cluster triggers built from the status saved by doIt, so doIt must run before either is
 * called.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class AppRollbackActions extends CommunicatorAwareAction implements Action1<DeploymentStatus> {
    private static final Logger logger = Logger.getLogger(AppRollbackActions.class);

    /**
     * Exit code counted as a successful rollback; any other value takes the failure path.
     */
    private int success = 0;
    /**
     * Saved by doIt so the goto helpers can attach the same status to the triggers they enqueue.
     */
    private DeploymentStatus deploymentStatus;

    public AppRollbackActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    @Override
    public void doIt(DeploymentStatus deploymentStatusMessage) {

        this.deploymentStatus = deploymentStatusMessage;
        LinuxSystemCommand.CommandResult cmdResult = null;

        String transactionId = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId();
        // SSP rollback is tried only when Util.isKP() is true and the stored transaction id is
        // non-null and non-empty.
        if(Util.isKP() && null != transactionId && ! transactionId.isEmpty()){
            try {
                // A non-numeric id throws here and is caught below along with SSP errors; the
                // failure is only logged, and the app rollback still runs.
                Long trId = Long.parseLong(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getKpStandbyDeployTrId());
                SspRestCommunicator.getInstance().rollbackSsp(trId);
            }
            catch (Exception e){
                logger.error("SSP rollback failed");
            }
        }
        // The app rollback runs whatever happened with SSP.
        cmdResult = getAppCommunicator().rollbackAppConfig();
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

        if (cmdResult.exitValue == success) {
            logger.debug("Roll Back App Config - Success");
            deploymentStatus.setLog(deploymentStatus.getLog() + "\n" +
                    " Rollback APP was successful.");
            // Single-device, HA standby and cluster slave modes finish with a plain SUCCESS
            // trigger; every other mode goes through the cluster flags below.
            if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY || deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                insertResponseTriggerIntoQ(new ResponseTrigger<DeploymentStatus>(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS), DeploymentStatus.class, deploymentStatus));
            } else if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag()) {
                // The flag is cleared before the trigger is queued, so a later pass through this
                // action does not ask for another cluster app rollback.
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppRollbackRequestNeededFromActiveAppRollbackStateFlag(false);
                insertResponseTriggerIntoQ(new ResponseTrigger<DeploymentStatus>(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_TRIGGER), DeploymentStatus.class, deploymentStatus));
            } else {
                // Without a pending rollback request, the flag chooses between the
                // end-of-deployment notification and releasing Lina.
                if (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getClusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag()) {
                    gotoClusterDeploymentEndNotificationState();
                } else{
                    this.gotoClusterReleaseLinaState();
                }
            }
        }
        else {
            logger.error("Rollback App Config - Failure: Please refer action_queue.log file for more details;");
            deploymentStatus.setLog(deploymentStatus.getLog() + "\n" +
                    " Catastrophic Failure - Rollback APP was failed. " +
                    "Please refer action_queue.log file for more details;");

            // On failure only single-device mode gets FAILURE; every other mode, HA standby
            // included, goes straight to the cluster end notification.
            if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
                insertResponseTriggerIntoQ(new ResponseTrigger<DeploymentStatus>(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), DeploymentStatus.class, deploymentStatus));
            }
            else {
                this.gotoClusterDeploymentEndNotificationState();
            }
        }
    }

    public void gotoClusterReleaseLinaState(){
        logger.debug("Moving to Cluster Node Release Lina State;");
        insertResponseTriggerIntoQ(new ResponseTrigger<DeploymentStatus>(
                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), DeploymentStatus.class, deploymentStatus));
    }

    public void gotoClusterDeploymentEndNotificationState() {
        HashMap<String, String> hashMap = new HashMap<>();
        // The status is flattened into a string map and wrapped, because this trigger carries a
        // HashMapStringWrapper payload rather than a DeploymentStatus.
        hashMap.putAll(deploymentStatus.convertToMap());
        HashMapStringWrapper wrapper = new HashMapStringWrapper(hashMap);
        insertResponseTriggerIntoQ(new ResponseTrigger<HashMapStringWrapper>(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION),HashMapStringWrapper.class, wrapper));
    }
}
