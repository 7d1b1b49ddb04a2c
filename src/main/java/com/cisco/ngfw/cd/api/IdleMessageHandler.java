/*
 * Runs each queued message through a subclass's handleMessage on a consumer thread that every
 * instance starts in its constructor. It also holds the steps those handlers use for app sync.
 * initiateAppSync builds and stores a NodeJoinContext for a peer node, reusing an app sync already
 * in progress where allowed, and checks that the peer answers heartbeats. executeWorkflow runs the
 * app-sync deployment phases for a context on a separate thread and, if a phase fails, runs its
 * rollback workflows. The reference to that thread is static and shared by all instances, and
 * executeWorkflow starts a new workflow only after the reference has been cleared.
 */
package com.cisco.ngfw.cd.api;

import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.database.NodeJoinContextDBHandler;
import com.cisco.ngfw.cd.events.EventCorrelator;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.cd.utility.NodeJoinContext;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.cd.workflow.DeploymentTaskRunner;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.cd.workflow.RollbackTaskRunner;
import com.cisco.ngfw.configdispatcher.NodeCertEventProcessor;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.PostDeployUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

public abstract class IdleMessageHandler {
    
    private static Logger logger = Logger.getLogger(IdleMessageHandler.class);

    /**
     * Filled by queueMessage and drained by the EventQueueHandler thread. The deque is created
     * without a capacity, so putLast does not wait for space.
     */
    private BlockingDeque<MessageType> messagesFromLinaQueue = new LinkedBlockingDeque<>();
    /**
     * Each instance has its own consumer thread. stopEventThread interrupts it, which ends its
     * loop for good.
     */
    private Thread eventHandlerThread;
    /**
     * Shared by every instance and non-null while a node-status workflow thread runs. It is
     * volatile so that the polling loop in executeWorkflow sees the executor set it back to null.
     */
    private static volatile Thread nodeStatusWorkFLowThead = null;
    private static final Object nodeStatusWorkflowLock = new Object();

    public IdleMessageHandler() {
        EventQueueHandler queueHandler = new EventQueueHandler();
        eventHandlerThread = new Thread(queueHandler, "IMHEventHndlrTh");
        // setName replaces the name passed to the Thread constructor, so the thread is named after
        // the concrete subclass plus ".EventQueueHandler".
        eventHandlerThread.setName(getClass().getSimpleName() + ".EventQueueHandler");
        eventHandlerThread.start();
        logger.debug("TBR Started Event Processor ");
    }

    public abstract void handleMessage(MessageType msg);

    /**
     * Consumer loop: it blocks on the head of the deque and passes each message to handleMessage.
     * An exception thrown by a handler is logged and the loop goes on. An interrupt is caught
     * outside the loop, so it stops the thread permanently.
     */
    private class EventQueueHandler implements Runnable {

        @Override
        public void run() {
            try {
                logger.debug("TBR Starting to process event");
                while (true) {
                    MessageType msg = messagesFromLinaQueue.takeFirst();
                    if (null != msg) {
                        try {
                            handleMessage(msg);
                        } catch (Exception e) {
                            logger.error("Error while publishing the event to Phase:", e);
                        }
                    }
                }
            } catch (InterruptedException e) {
                logger.error("Waiting for messages at idle phase, got interrupted", e);
            } catch (Exception e) {
                logger.error("General exception while waiting for messages", e);
            }
        }
    }
    
    /**
     * takeFirst then throws InterruptedException, which ends run. Messages still in the deque stay
     * unhandled.
     */
    public void stopEventThread () {
        eventHandlerThread.interrupt();
    }

    /**
     * Add the newly received msg to the Event Processor queue
     */
    public void queueMessage(MessageType msg) {
        try {
            // putLast together with takeFirst makes the queue first-in, first-out. Messages are
            // handled in the order they arrive.
            messagesFromLinaQueue.putLast(msg);
            logger.info("Added the Event to EventProcessor Queue.." + msg.getName());
        } catch (InterruptedException e) {
            logger.error("Error while adding event to Queue" + msg.getName(), e);
        }
    }

    /**
     * Submits each rollback workflow for the failed phase to the shared executor. It waits for one
     * to finish before submitting the next, so they run one at a time in the map's iteration
     * order. A null or empty map runs no rollback; getRollbackPhases returns null when the lookup
     * fails.
     */
    protected void initiateRollback(DeploymentContext contextAfterDeploy) throws ExecutionException, InterruptedException {
        Map<String, List<Phase>> workflowRollbackMap = getRollbackPhases(contextAfterDeploy);
        if ( workflowRollbackMap != null && !workflowRollbackMap.isEmpty() ) {
            for (Map.Entry<String,List<Phase>> rollbackPhaseEntry: workflowRollbackMap.entrySet() ) {
                List<Phase> phaseList = rollbackPhaseEntry.getValue();
                String workFlowName = rollbackPhaseEntry.getKey();
                RollbackTaskRunner rollbackTaskRunner = new RollbackTaskRunner(workFlowName, phaseList, contextAfterDeploy);
                Future<DeploymentContext> taskFutureObj = RegistryUtil.getInstance().getCDExecutor()
                        .submit(rollbackTaskRunner);
                // get blocks until the rollback finishes. A failure inside it is rethrown as
                // ExecutionException, which skips the remaining rollback workflows.
                taskFutureObj.get();
            }
        }
    }

    /**
     * True only when the context exists and its FAILED_PHASE entry is a non-empty string. A
     * missing entry or an empty string counts as success.
     */
    protected boolean hasDeploymentFailed(DeploymentContext contextAfterDeploy) {
        return null != contextAfterDeploy && null != contextAfterDeploy.get("FAILED_PHASE")
                && !((String)contextAfterDeploy.get("FAILED_PHASE")).isEmpty();
    }
    
    /**
     * Turns FAILED_PHASE, which holds a phase class name, into a phase name using the workflow
     * helper's class-to-name map. It then gets the matching Phases constant and asks that phase
     * for its rollback workflows. An unknown class name gives a null name, so valueOf throws; that
     * exception and any other are logged and the method returns null.
     */
    protected Map<String, List<Phase>> getRollbackPhases(DeploymentContext contextAfterDeploy) {
        String failedPhaseClassName =  (String) contextAfterDeploy.get("FAILED_PHASE");
        Map<String, List<Phase>> workflowRollbackMap = null;
        try {            
            String phaseName = RegistryUtil.getInstance().getWorkflowHelper().getPhaseClassToNameMap().get(failedPhaseClassName);
            //FailedPhaseName matches phase names in enum phase list 
            Phase failedPhase = Phases.valueOf(phaseName).getPhase();
            if (failedPhase != null) {
                workflowRollbackMap =  failedPhase.getRollbackPhases(contextAfterDeploy);
            } else {
                logger.error("Failed Phase is not available in context");
            }
        } catch (Exception ex) {
            logger.error("Unable to extract Rollback phases, skipping rollback", ex);
        }
        
        return workflowRollbackMap;
    }
    
    /**
     * Builds the app-sync context for a joining peer. If an app sync is already in progress and
     * this node is not HA active, or is the master stored in that record, the stored context is
     * returned as is. An HA active node that is not that master marks the old record FAILURE and
     * starts fresh. static synchronized makes calls from all instances run one at a time.
     */
    public static synchronized NodeJoinContext initiateAppSync(int slaveNodeId) {
        logger.info("Initiating app sync for slave-node:" + slaveNodeId);
        NodeJoinContext context = new NodeJoinContext();
        try {
            //Put deviceVars and DeploymentMode in context 
            DeploymentHelper.determineDeviceVariablesAndDeployMode(context);
        } catch (Exception e) {
            logger.error("Failed to determine device variables", e);
            // Returns the new context with nothing stored and no node details filled in.
            return context;
        }

        NodeJoinContext nodeJoinContext = (NodeJoinContext) DeploymentHelper.fetchLatestDeploymentContext(true);
        if (DeploymentHelper.isAppSyncInProgress(nodeJoinContext)) {
            if (context.getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE
                    || nodeJoinContext.getMasterNodeId() == DeploymentHelper.getNodeIdFromHAStateFile()) {
                logger.debug("AppSync is already in progress. Hence, using the same");
                return nodeJoinContext;
            } else {
                logger.info("Setting the previous AppSync entry status to FAILURE");
                nodeJoinContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                NodeJoinContextDBHandler.getInstance().saveNodeJoinContext(nodeJoinContext);
            }
        }

        // Expected in the context after the device-variable step. Without it no node details can
        // be loaded, so the method returns null.
        Integer masterNodeId = (Integer)context.get("DC_MASTER_NODE_ID");
        if (null == masterNodeId) {
            logger.error("Failed to determine MasterNodeId. Not processing the AppSyncEvent(S4) any further");
            return null;
        }

        EventCorrelator.getInstance().setDeploymentContext(context);
        ClusteringResponseAggregator.getInstance().setDeploymentContext(context);

        EnumeratedDeploymentModes dMode = context.getDeploymentMode();

        // Only HA active and cluster master nodes record the syncing peer and check that it is
        // alive. Other modes just fill in and save the context.
        if (dMode == EnumeratedDeploymentModes.HA_ACTIVE || dMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
            initNodeJoinContext(context, masterNodeId, slaveNodeId);
            context.put("DC_SYNC_IN_PROGRESS_NODE_ID", slaveNodeId);
            
            // One timestamp serves both places that may add SESSION_ID below, so the value is the
            // same whether it is added before or after the liveness check.
            long sessionId = System.currentTimeMillis();
            if ( dMode == EnumeratedDeploymentModes.HA_ACTIVE && DeploymentHelper.checkFeatureSupportOnPeer(slaveNodeId, "sessionIdFeature")){
                context.put("SESSION_ID", sessionId);
            }
            // The record is saved before the liveness check, and the id read back here means the
            // later save of a FAILURE status carries the stored id.
            saveAndSetIdInNodeJoinContext(context);
            checkPeerLivelinessAndUpdateContext(slaveNodeId, context);
            // checkPeerLivelinessAndUpdateContext does not save on this path, so the FAILURE
            // status is saved here before returning null.
            if ("false".equals(context.get("PEER_ALIVE"))) {
                logger.error("Peer is not alive,Not processing the AppSyncEvent(S4) any further");
                context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                NodeJoinContextDBHandler.getInstance().saveNodeJoinContext(context);
                return null;
            }
            //If peer is alive and context doesn't have SESSION_ID added
            if (dMode == EnumeratedDeploymentModes.HA_ACTIVE && !context.containsKey("SESSION_ID")
                    && DeploymentHelper.checkFeatureSupportOnPeer(slaveNodeId, "sessionIdFeature")){
                context.put("SESSION_ID", sessionId);
            }
        } else {
            initNodeJoinContext(context, masterNodeId, slaveNodeId);
            saveAndSetIdInNodeJoinContext(context);
        }
        return context;
    }
    
    /**
     * Reads back the latest stored context to learn the id given to the record just saved. This
     * assumes no other record became the latest in between.
     */
    private static void saveAndSetIdInNodeJoinContext(NodeJoinContext context) {
        DeploymentHelper.saveDeploymentContext(context);
        NodeJoinContext contextFromDb  = (NodeJoinContext) DeploymentHelper.fetchLatestDeploymentContext(true);
        context.setId(contextFromDb.getId());
    }

    /**
     * Sets PEER_ALIVE to "false" and sends an app-sync-done failure when the peer returns no
     * version. Otherwise it sets PEER_ALIVE to "true". App sync is skipped when
     * checkSoftwareVersionMismatch returns false, which the log treats as differing versions. It
     * is also skipped when no transaction id is found in the policy bundle archive. If an id is
     * found, it and the newest policy database path are stored in the context.
     */
    public static void checkPeerLivelinessAndUpdateContext(int slaveNodeId, NodeJoinContext context) {
        if (context == null) {
            logger.error("While checking for peer liveliness, failed to fetch latest context from NodeJoin-tbl");
            return;
        }
        context.setDeploymentType(EnumeratedDeploymentTypes.APP_SYNC_PROCESS);
        String deviceVersionOfPeer = DeploymentHelper.isPeerAlive(context, slaveNodeId, true);
        
        if ( null == deviceVersionOfPeer ) {
            logger.error("Peer is not responding to heartbeats. Stopping further processing of the AppSync Event(S4)");
            logger.debug("Still need to send AppSyncDone to lina");
            DeploymentHelper.sendAppSyncDoneWithFailure(context, "Peer is not alive");
            context.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
            context.put("PEER_ALIVE", "false");
            // Returns without saving. initiateAppSync saves the FAILURE status itself when it
            // reads PEER_ALIVE as "false".
            return;
        }
        
        context.put("PEER_ALIVE", "true");
        // if both software versions are different then skip the appsync
        if ( !DeploymentHelper.checkSoftwareVersionMismatch(deviceVersionOfPeer) ) {
            logger.debug("Version mismatch between active and peer. Skipping appsync");
            DeploymentHelper.setSkipAppsync(context);
        } else {
            Long transactionId = DeploymentHelper.getTransactionIdFromArchive(true, context);
            if (null != transactionId ) {
                logger.info("Found tid = " + transactionId + " from PolicyBundleTar during nodejoin. Not skpping appsync");
                context.setTransactionId(transactionId);
                //Fetch the latest policy db and use it for appsync
                context.setDeploymentType(EnumeratedDeploymentTypes.APP_SYNC_PROCESS);
                String latestPolicyDbPath = DeploymentHelper.handleArchiveDeploymentDb(context);
                logger.info("latestPolicyDbPath = " + latestPolicyDbPath );
                context.setPolicyDbPath(latestPolicyDbPath);
            } else {
                logger.debug("Couldnot find the tid from PolicyBundleTar during nodejoin. => Skipping appsync");
                DeploymentHelper.setSkipAppsync(context);
            }
        }

        // Saved on every path where the peer is alive, whether app sync goes ahead or is skipped.
        DeploymentHelper.saveDeploymentContext(context);
    }
        
    /**
     * Loads HA state and uses its pair name as the cluster name. Sets master and slave identity,
     * the app-sync type, INPROGRESS status and the current time.
     */
    private static void initNodeJoinContext(NodeJoinContext context, int masterNodeId, int peerNodeId) {
 
        HaState haState = StateStore.getStateStoreInstance().loadHaState();

        updateNodeJoinContextWithMasterAndSlaveDetails(context, masterNodeId, peerNodeId);
        
        context.setDeploymentType(EnumeratedDeploymentTypes.APP_SYNC_PROCESS);
        context.setDeploymentStatus(DeploymentStatus.Status.INPROGRESS.toString());
        context.setTimestamp(System.currentTimeMillis());
        
        context.setClusterName(haState.getPairName());
        
        //TODO - determine correct reason based on the event
        context.setReason("???");
    }
    
    /**
     * Copies each side's node id and serial number from the node-details store. The ids set come
     * from the stored records, not directly from the arguments.
     */
    private static void updateNodeJoinContextWithMasterAndSlaveDetails(NodeJoinContext context, int masterNodeId, int slaveNodeId) {
        NodeDetails masterNodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(masterNodeId);
        NodeDetails slaveNodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(slaveNodeId);
        
        context.setMasterNodeId(masterNodeDetails.getNodeId());
        context.setSlaveNodeId(slaveNodeDetails.getNodeId());
        context.setMasterSerialNum(masterNodeDetails.getNodeSerialNum());
        context.setSlaveSerialNum(slaveNodeDetails.getNodeSerialNum());
    }

    /**
     * Waits until no node-status workflow is running, checking every 500 ms. The shared static is
     * cleared by the executor when it finishes. An interrupt is logged and the wait goes on. The
     * check-then-set is done under a lock so only one caller starts a workflow at a time.
     */
    protected void executeWorkflow(IdleMessageHandler instance, DeploymentContext ctx) {
        logger.info("Check if any other workflow is being executed by nodeStatusHandler");
        synchronized (nodeStatusWorkflowLock) {
            while (nodeStatusWorkFLowThead != null) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    logger.error("nodeStatusWorkFLowThead is interrupted", e);
                    e.printStackTrace();
                }
            }

            logger.info("There is no workflow currently being executed by nodeStatusHandler. Starting a new workflow based on NSE");
            // instance.new ties the executor to the given instance, so hasDeploymentFailed,
            // initiateRollback and getRollbackPhases run on that instance rather than on this one.
            nodeStatusWorkFLowThead = new Thread(instance.new NodeStatusWorkflowExecutor(ctx),
                    "NSWorkFlowTh");
            nodeStatusWorkFLowThead.start();
        }
    }

    /**
     * Runs the app-sync workflow named from the context and waits for it. Rollback runs when a
     * phase failed, unless the failure came from a lina event. Device variables are then
     * refreshed. Both the null-context return and the finally block clear the shared thread
     * reference, so executeWorkflow can start the next workflow.
     */
    protected class NodeStatusWorkflowExecutor implements Runnable {
        private DeploymentContext context;

        private NodeStatusWorkflowExecutor(DeploymentContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            if (context == null) {
                logger.error("NodeStatusWorkflowExecutor did not find an existing record in NodeJoin-tbl. Skipping further processing of this event");
                nodeStatusWorkFLowThead = null;
                return;
            }
            context.setDeploymentType(EnumeratedDeploymentTypes.APP_SYNC_PROCESS);
            PostDeployUtils.updateTelemetryFile(context.getTransactionId(),
                    PostDeployUtils.telemetryType.DEPLOYMENT_TYPE,
                    EnumeratedDeploymentTypes.APP_SYNC_PROCESS.toString());
            String workFLowName = DeploymentHelper.frameWorkflowName(context);
            List<Phase> deployPhases = RegistryUtil.getInstance().getWorkflowHelper().getPhases(workFLowName);
            
            DeploymentTaskRunner deploy = new DeploymentTaskRunner(workFLowName, deployPhases, context);
            Future<DeploymentContext> taskFutureObj = RegistryUtil.getInstance().getCDExecutor().submit(deploy);
            try {
                // Blocks this workflow thread, not the caller of executeWorkflow, until every
                // phase has run.
                DeploymentContext contextAfterDeploy = taskFutureObj.get();
                // A failure from a lina event skips rollback but still gets the device-variable
                // refresh below.
                if( !(contextAfterDeploy.isLinaEventFailure()) 
                        && hasDeploymentFailed(contextAfterDeploy) ) {
                    initiateRollback(contextAfterDeploy);
                }
                
                //Refresh device variables and deploy mode after the workflow
                DeploymentHelper.determineDeviceVariablesAndDeployMode(contextAfterDeploy);

            } catch (Exception e) {
                logger.error("Error while executing workflow in NodeStatusHandler ", e);
            } finally {
                logger.info("NodeStatusWorkflowExecutor finished executing wokflow = " + workFLowName);
                nodeStatusWorkFLowThead = null;
                
                logger.info("handling node cert events, if any , received during app sync");
                // Runs after success, failure and rollback errors alike, but not after the
                // null-context return above.
                NodeCertEventProcessor.saveAndSendNodeCertEvents(true);
            }
        }
    }
    
    /**
     * Only interrupts the thread. The shared reference stays set until the executor's finally
     * block runs; the interrupt ends a blocked get there.
     */
    public void stopNodeStatusWorkflowThread () {
        if ( nodeStatusWorkFLowThead != null ) {
            logger.debug( "NodeStatus workflow executor thread is interrupted" );
            nodeStatusWorkFLowThead.interrupt();
        }
    }
}
