/*
 * Runs once per scheduled attempt: it reads the cluster name from the stored master node details,
 * saves the attempt's counters to the StateStore, then sends the two-line command that enters the
 * cluster group and enables it.
 */
package com.cisco.ngfw.cd.workflow;

import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.store.NodeAutoRejoinState;
import com.cisco.ngfw.configdispatcher.store.StateStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * One attempt of the automatic rejoin of this node to its cluster, scheduled by RegistryUtil after
 * the retry wait time. It records the attempt in the node auto rejoin state, so that a disabled
 * event received afterwards can schedule the next attempt, and re-enables the cluster group.
 */
public class SlaveNodeRejoinTaskExecutor implements Runnable {
    private static Logger logger = Logger.getLogger(SlaveNodeRejoinTaskExecutor.class);

    /**
     * The five values are fixed per instance; every attempt needs its own executor, and
     * getInstance always builds a new one.
     */
    private final int maxRetryCount;
    private final int retryWaitTime;
    /**
     * Only logged and stored as given, never incremented here; e.g. attempt 2 of 5 is saved with
     * currentRetry 2 and maxRetryCount 5.
     */
    private final int currentRetry;
    private final boolean isRestart;
    /**
     * Only logged; the saved state always records the cluster as enabled, whatever this holds.
     */
    private final boolean isClusterEnabled;

    private SlaveNodeRejoinTaskExecutor(int maxRetryCount, int retryWaitTime, int currentRetry,
                                        boolean isRestart, boolean isClusterEnabled) {
        this.maxRetryCount = maxRetryCount;
        this.retryWaitTime = retryWaitTime;
        this.currentRetry = currentRetry;
        this.isRestart = isRestart;
        this.isClusterEnabled = isClusterEnabled;
    }

    public static SlaveNodeRejoinTaskExecutor getInstance(int maxRetryCount, int retryWaitTime, int currentRetry,
                                                          boolean isRestart, boolean isClusterEnabled) {
        return new SlaveNodeRejoinTaskExecutor(maxRetryCount, retryWaitTime, currentRetry, isRestart, isClusterEnabled);
    }

    @Override
    public void run() {
        // Called before any check, so it happens even when the attempt is then abandoned.
        RegistryUtil.getInstance().cleanNodeAutoRejoin();
        logger.info("AutoNodeRejoin attempt=" + currentRetry + " of " + maxRetryCount + ", isRestart=" + isRestart
                + ", isClusterEnabled=" + isClusterEnabled);
        NodeDetails masterNodeDetails = NodeDetailsDBHandler.getInstance().getMasterNodeDetails();
        // Without a cluster name no group command can be built; deleting the saved state leaves
        // nothing for a later disabled event to retry.
        if (masterNodeDetails == null || masterNodeDetails.getClusterName() == null) {
            logger.error("No cluster group name is known. AutoNodeRejoin is not attempted");
            StateStore.getStateStoreInstance().deleteNodeAutoRejoinState();
            return;
        }
        // The attempt is saved with the cluster enabled before the command goes out, so that a
        // disabled event in reply to it is seen as a failed rejoin.
        StateStore.getStateStoreInstance().saveNodeAutoRejoinState(
                new NodeAutoRejoinState(maxRetryCount, retryWaitTime, currentRetry, isRestart, true));
        // The order matters: the group command opens the cluster group's sub-mode, and enable then
        // applies inside it.
        List<String> commands = new ArrayList<String>();
        commands.add(Constants.CLUSTER_GROUP_PREFIX + masterNodeDetails.getClusterName());
        commands.add("enable");
        // The outcome comes back as a cluster enabled or disabled event, not as this reply.
        LinaCommunicatorInterface linaCommunicator = DeploymentHelper.getMsgRouter().getLinaCommunicator();
        linaCommunicator.sendMsg(linaCommunicator.prepareConfigurationMsg(commands, false, false));
    }
}
