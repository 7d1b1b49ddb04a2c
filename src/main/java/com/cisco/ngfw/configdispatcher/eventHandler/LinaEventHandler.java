/*
 * Consumes HA and clustering node-state events from linaCommunicatorReadDeque and decides what
 * each one does, based on the HA state this node currently holds. Depending on the case, an event
 * is forwarded to CCM, updates the DeploymentInfo and ClusteringDeploymentGlobalVars singletons,
 * or pushes FSM triggers onto the trigger deque inherited from TriggerQWriter. processEvents takes
 * the global lock and loops: wantToProcessEvent decides whether the head message may be handled
 * now, and handleMessageFromLinaComm counts attempts per state-and-node key and dispatches through
 * shouldProcessedMsgBeRemoved to one per-state handler. A handler that returns false keeps the
 * message at the head, usually after queuing GOTO_COLD_STATE so the device state is read again. A
 * handler that returns true has the message taken off the queue.
 */
package com.cisco.ngfw.configdispatcher.eventHandler;

import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.configdispatcher.communicators.TriggerQWriter;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaEventHandlerIf;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.CdState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;

import java.util.HashMap;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Reads events only by peeking at and taking from the head of linaCommunicatorReadDeque, so a
 * message stays queued until handleMessageFromLinaComm decides to take it. Triggers go out through
 * the inherited putIntoDeque.
 */
public class LinaEventHandler extends TriggerQWriter implements LinaEventHandlerIf  {

    /**
     * Appended to the error log when a Standby event arrives in HA_STATE_STANDBY, where the state
     * machine waits for an Active event before moving on.
     */
    private static final String ACTIVE_MSG_EXPECTED_BEFORE_THIS = "Message not expected for this node." +
            "Expected Active event for this node, before this message";

    /**
     * Logged by resetIfReceivedStateDisabledMsgForMyself when a Disabled event names a node other
     * than this one.
     */
    public static final String MSG_EXPECTED_ONLY_FOR_LOCAL_NODE = "Message is expected only for local node";

    /**
     * Appended to the log when HA_STATE_STANDBY_CONFIG naming this node reaches the active-state
     * handler.
     */
    private final String ACTIVE_MSG_EXPECTED_FOR_OTHER_NODE_BEFORE_THIS = "We expect HA_STATE_ACTIVE message for other node" +
            " before processing this";
    private static final Logger logger = Logger.getLogger(LinaEventHandler.class);
    /**
     * Shared with whatever fills it. The head element is the event being worked on and leaves the
     * queue only through takeFirst in handleMessageFromLinaComm or through reset.
     */
    private final BlockingDeque<ClusteringMessage> linaCommunicatorReadDeque;

    /**
     * Used to forward node-state events, to send deployment failure status, and to ask whether a
     * deployment is running, which gates both event filtering and the Disabled handling on the
     * active node.
     */
    private final CcmCommunicatorInterface ccmCommunicator;
    /**
     * Last result of wantToProcessEvent, kept only so the trace log is written when the answer
     * changes.
     */
    private boolean prevWantToProcessValue = false;
    /**
     * Attempt counts keyed by message state plus node id. An entry is created or incremented
     * before each dispatch and removed when the message is taken. For example, state value 2 with
     * node id 5 gives key 7, which reads 3 on the third pass of that message.
     */
    private HashMap<Integer, Integer> linaEventProcessingCountMap = new HashMap<Integer, Integer>();
    /**
     * Lets other code set or clear the two-pass flag used for Active and AppSync events about the
     * other node in the active state.
     */
    public void setParseFailoverReqIssued(boolean parseFailoverReqIssued) {
        this.parseFailoverReqIssued = parseFailoverReqIssued;
    }

    /**
     * Two-pass flag for the active state. While false, the next Active or AppSync event about
     * another node queues a cold-state read and stays queued. When that same event comes round
     * again with the flag true, it is consumed and the flag is cleared. resetState and the
     * AppSync-state handler also clear it.
     */
    private boolean parseFailoverReqIssued = false;
    /**
     * Same two-pass idea for single-device state. At 0, an Active or AppSync event queues a
     * cold-state read and the counter becomes 1. At 1, the next such event is dropped and the
     * counter returns to 0. The active and AppSync handlers zero it on every call.
     */
    private int parseFailoverIssuedTimes = 0;
    private boolean haReverseConfigSyncWasAttemptedAndCDIgnoredIt = false;

    /**
     * The trigger deque is handed to TriggerQWriter so putIntoDeque can enqueue FSM triggers.
     * Nothing is read until processEvents is called.
     */
    public LinaEventHandler(BlockingDeque<ClusteringMessage> linaCommunicatorReadDeque, BlockingDeque<ResponseTrigger> triggerDeque, CcmCommunicatorInterface ccmCommunicator){
        super(triggerDeque);
        this.linaCommunicatorReadDeque = linaCommunicatorReadDeque;
        this.ccmCommunicator = ccmCommunicator;
    }

    /**
     *
     * @param clusteringMessage message read from the queue
     * @return true if the message should be removed
     * from the q, when it points to a previous state or transitions to another higher indexed state or
     * internally processes the message, done at the discretion of each function inside.
     * false otherwise
     */
    private boolean shouldProcessedMsgBeRemoved(ClusteringMessage clusteringMessage){
        // Read before any update below, so dispatch uses the state the node held when the event
        // was picked, not the state this event may go on to set.
        HaNodeState currentState = DeploymentInfo.getDeploymentInfo().getHaNodeState();
        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(clusteringMessage.getState());

        // Assertions run only when enabled with -ea, so the explicit null check below still guards
        // the paired-state update.
        assert(nodeStateInMessage != null);

        //A standby event means the HA pair is formed
        if(null != nodeStateInMessage && nodeStateInMessage.equals(HaNodeState.HA_STATE_STANDBY)){
            // Runs whatever the current state is and whichever node the Standby event names.
            HelperUtils.updateHaStateToPairedState();
        }

        boolean returnStatus;

        if(isMessageForMe(clusteringMessage)) {
            // Writes the state file using the HaNodeState still held, since handlers update it
            // only later, plus the deployment mode LinaHelper derives from the message state.
            HelperUtils.updateLinaFsmStateInHAStateFile(DeploymentInfo.getDeploymentInfo().getHaNodeState(),
                    LinaHelper.getDeploymentModeFromNodeState(clusteringMessage.getState()));
        }

        // Exactly one handler runs per call. Each returns true to have the message removed, or
        // false to keep it at the head for another pass.
        switch (currentState) {

            case UNINITIALIZED:
                returnStatus = handleEventsInUninitializedState(clusteringMessage);
                break;

            case HA_STATE_DISABLED:
                returnStatus = handleEventsInSingleDeviceState(clusteringMessage);
                break;

            case HA_STATE_ACTIVE:
                returnStatus = handleEventsInHaActiveState(clusteringMessage);
                break;

            case HA_STATE_STANDBY_APPSYNC:
                returnStatus = handleEventsInHaAppSyncState(clusteringMessage);
                break;

            case HA_STATE_STANDBY_CONFIG:
                returnStatus = handleEventsInHaStandbyConfigState(clusteringMessage);
                break;

            case HA_STATE_STANDBY:
                returnStatus = handleEventsInHaStandbyState(clusteringMessage);
                break;
            // Any other current state, such as a failure state, consumes the message without
            // acting on it.
            default:
                returnStatus = true;
                //remove from Q and log some warning as we should never come here

                logger.error("Current state is " + currentState.name() +  " which is not expected");
        }
        return returnStatus;
    }

/***********************************************************************************************************************
 * State specific methods
 **********************************************************************************************************************/

    private boolean handleEventsInUninitializedState(ClusteringMessage message) {
        // The current device state is unknown, so find it out via show failover
        logger.debug("In Uninitialized State, parse show failover");
        // Every event in this state keeps its message and queues a cold-state read. After three
        // kept passes, handleMessageFromLinaComm removes the message anyway.
        return parseShowFailover();
    }

    private boolean isMessageForMe(ClusteringMessage message) {
        // Node id 0xFF (255) matches as well as this node's own id, so such messages take the
        // local-node branch in every handler.
        return (message.getNodeId() == DeploymentInfo.getDeploymentInfo().getNodeId())
                || message.getNodeId() == 0xFF;
    }

    private boolean handleEventsInSingleDeviceState(ClusteringMessage message) {

        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(message.getState());
        String infoString = createInfoString(HaNodeState.HA_STATE_ACTIVE,
                HaNodeState.HA_STATE_STANDBY_APPSYNC);

        logger.debug(infoString);
        boolean returnStatus;
        // The message state must map to an HaNodeState constant, because switching on a null enum
        // throws NullPointerException.
        switch(nodeStateInMessage){

            case HA_STATE_DISABLED:
                //send to CCM
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;

            case HA_STATE_ACTIVE:
            case HA_STATE_STANDBY_APPSYNC:
                // First time: keep the message and queue a cold-state read. The next time this
                // case is reached, the event is treated as stale and dropped, and the counter goes
                // back to 0 so a later event starts over.
                if (parseFailoverIssuedTimes == 0) {
                    logger.debug("CD needs to Issue show commands to LINA to understand what is the device mode");
                    returnStatus = parseShowFailover();
                    parseFailoverIssuedTimes++;
                } else {
                    logger.error("Device State has changed Internally from the time the event is received in CD to the time CD " +
                            "processing this Event and making decision to change States. This event is " +
                            "irrelevant now given the device state, so dropping it.");
                    returnStatus = true;
                    parseFailoverIssuedTimes = 0;
                }
                break;

            // These states cannot follow directly from standalone, so they are logged and
            // consumed.
            case HA_STATE_STANDBY_CONFIG:
            case HA_STATE_STANDBY:
            case HA_STATE_PEER_FAILED:
                logUnexpectedNodeStateMessage(message, infoString);
                returnStatus = true;
                break;

            case HA_STATE_GENERAL_FAILURE:
                // General failure is forwarded, but updateNodeStateAndSendMsgToCcm never stores it
                // as the local HaNodeState.
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;
            default:
                returnStatus = true;
        }
        return returnStatus;
    }

    /**
     * Queues GOTO_COLD_STATE and returns false. Callers that return this value leave the event at
     * the head, to be looked at again once the device state has been re-read.
     */
    private boolean parseShowFailover() {
        logger.trace("Inserting gotoColdState Trigger in Queue");
        putIntoDeque(getColdStateTrigger());
        return false;
    }

    /**
     * Handles events while this node is active. On entry it zeroes parseFailoverIssuedTimes, so
     * the single-device two-pass count starts fresh if the node later becomes standalone again.
     */
    private boolean handleEventsInHaActiveState(ClusteringMessage message) {

        int nodeId = message.getNodeId();
        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(message.getState());
        String infoString = createInfoString(HaNodeState.HA_STATE_STANDBY_APPSYNC,
                HaNodeState.HA_STATE_STANDBY, HaNodeState.HA_STATE_STANDBY_CONFIG, HaNodeState.HA_STATE_DISABLED);
        logger.debug(infoString);

        parseFailoverIssuedTimes = 0;
        boolean returnStatus;
        switch(nodeStateInMessage){

            case HA_STATE_DISABLED:
                if(isMessageForMe(message)) {
                    if(ccmCommunicator.isDeploymentOngoing()) {
                        StateStore stateStore = StateStore.getStateStoreInstance();
                        HaState haState = stateStore.loadHaState();
                        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
                        // Disabled for this node during a deployment is handled as a finished
                        // unpairing only when the mode is HA_ACTIVE and the stored bootstrap state
                        // is UNPAIRING. In that case the bootstrap state becomes STANDALONE,
                        // unpairing is marked successful, and the event is consumed.
                        if (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE &&
                                haState != null &&
                                haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.UNPAIRING) {
                            logger.debug("HA_STATE_DISABLED received. Setting HA state as STANDALONE");
                            ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars  =
                                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
                            HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
                            clusteringDeploymentGlobalVars.setHaUnpairingOnActiveIsSuccess(true);
                            updateNodeStateAndSendMsgToCcm(message);
                            returnStatus = true;
                            break;
                        }
                        else {
                            // Any other Disabled for this node during a deployment aborts it with
                            // a FAILURE status to CCM, then falls through to the cold-state read
                            // below.
                            String failureLogsForUM = "Master/Active node is down. Hence Aborting the current deployment. "
                                    + "Re-initiate deployment after some time";
                            ccmCommunicator.sendDeploymentStatus(HelperUtils.getDeploymentStatusForUM(failureLogsForUM,
                                    DeploymentStatus.Status.FAILURE));
                        }
                    }
                    // Reached whenever the unpairing case did not break out, including when no
                    // deployment is running. The event stays queued while the device state is
                    // re-read.
                    returnStatus = parseShowFailover();
                } else {
                    // Disabled for a peer: drop its node info (which also queues PEER_NODE_LEFT),
                    // forward the event, then stop tracking the peer's heartbeat.
                    updateDeploymentInfo(message);
                    updateNodeStateAndSendMsgToCcm(message);
                    DeploymentInfo.getDeploymentInfo().removeFromClusteringMapCdHeartbeat(nodeId);
                    returnStatus = true;
                }

                break;

            case HA_STATE_ACTIVE:
                if (isMessageForMe(message)) {
                    updateNodeStateAndSendMsgToCcm(message);
                    returnStatus = true;
                } else {
                    logger.debug("Received Active event for the other Node:" + message.getNodeId());
                    // First pass for another node's Active event re-reads the device state and
                    // keeps the event. The second pass only consumes it.
                    if (!parseFailoverReqIssued) {
                        returnStatus = parseShowFailover();
                        parseFailoverReqIssued = true;
                    } else {
                        logger.error("Removing Active event from the event queue since it is processed already");
                        parseFailoverReqIssued = false;
                        returnStatus = true;
                    }
                }
                break;

            case HA_STATE_STANDBY_APPSYNC:
                if (!isMessageForMe(message)) {
                    // Same two-pass scheme as for Active: the first pass re-reads state, and the
                    // second pass acts on the event.
                    if (!parseFailoverReqIssued) {
                        returnStatus = parseShowFailover();
                        parseFailoverReqIssued = true;
                    } else {
                        parseFailoverReqIssued = false;
                        // The app sync starts only if the peer is still in the node-id-to-name
                        // map, looked up by its id as a decimal string. Otherwise the event is
                        // logged and dropped.
                        if (DeploymentInfo.getDeploymentInfo().getClusteringMapNodeIdToNodeName()
                                .containsKey(String.valueOf(nodeId))) {
                            logger.info("NewNode/AppSync process for the Node:"+ nodeId + " begins");
                            setHaSyncIsInProgress();
                            setSyncNodeId(nodeId);
                            // Passes on the time CD received the event, so the sync deployment
                            // carries that timestamp.
                            syncAppConfigToSecondary(message.getMessageReceivedTimestampOnCD());
                            updateNodeStateAndSendMsgToCcm(message);
                        }else {
                            logger.error("Node "  + nodeId +
                                        " for which AppSync was received in Master " +
                                        "no longer exists" + "in Cluster/HA. So dropping AppSync/NodeNode join process");
                        }
                        returnStatus = true;
                    }
                }else {
                    // For this node, a cold-state read is queued but the message is still
                    // consumed, unlike most cold-state paths, and HA setup is marked as in
                    // progress.
                    parseShowFailover();
                    setHaSyncIsInProgress();
                    returnStatus = true;
                }
                break;
            case HA_STATE_STANDBY_CONFIG:
                if(!isMessageForMe(message)) {
                    // Another node entering config sync is only forwarded. The same state for this
                    // node is out of order while active.
                    updateNodeStateAndSendMsgToCcm(message);
                }else{
                    logUnexpectedNodeStateMessage(message, infoString
                            + ACTIVE_MSG_EXPECTED_FOR_OTHER_NODE_BEFORE_THIS);
                }
                returnStatus = true;
                break;

            case HA_STATE_STANDBY:
                if(!isMessageForMe(message)) {
                    updateNodeStateAndSendMsgToCcm(message);
                    ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars  =
                            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
                    // When cluster app sync was skipped and HA setup is still in progress, the
                    // peer's Standby event ends the deployment. On HA_ACTIVE the bootstrap state
                    // becomes PAIRED, and CLUSTER_DEPLOYMENT_END_NOTIFICATION is queued in either
                    // case.
                    if(clusteringDeploymentGlobalVars.isClusterAppSyncSkipped() &&
                            DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
                        if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() ==
                                EnumeratedDeploymentModes.HA_ACTIVE) {
                            HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
                        }
                        ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.
                                getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION));
                        putIntoDeque(trigger);
                    }
                    if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() ==
                            EnumeratedDeploymentModes.HA_ACTIVE) {
                            // On the active unit, asks for a show-failover read after the
                            // successful app sync.
                            clusteringDeploymentGlobalVars.setWantToDoShowFailoverOnActiveAfterAppSyncSuccessOnHA(true);
                    }
                    // Make sure the active unit counts both units of the pair
                    if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() ==
                            EnumeratedDeploymentModes.HA_ACTIVE) {
                        // Raises only a count below two, for example 1 becomes 2; a larger count
                        // is left alone.
                        if(DeploymentInfo.getDeploymentInfo().getNumberOfNodes() < 2) {
                            DeploymentInfo.getDeploymentInfo().setNumberOfNodes(2);
                            logger.debug("Number of nodes : " + DeploymentInfo.getDeploymentInfo().getNumberOfNodes());
                        }
                    }
                }else{
                    logger.debug("ConfigDispatcher got Slave Event for the previous Master. So Resetting state to understand New Master");
                    // A Standby event naming this node means it is no longer the active unit. The
                    // break inside this branch keeps the false from parseShowFailover, so the
                    // message stays queued.
                    returnStatus = parseShowFailover();

                break;
                }
                // Only the peer branch reaches here, so a Standby event about the other node is
                // always consumed.
                returnStatus = true;
                break;
            case HA_STATE_PEER_FAILED:
                // The named node is treated as gone: its heartbeat entry and node info are
                // removed, the FMC state becomes the message's state, and the event is forwarded.
                // The local HaNodeState is never set to PEER_FAILED.
                DeploymentInfo.getDeploymentInfo().removeFromClusteringMapCdHeartbeat(nodeId);
                updateDeploymentInfo(message);
                DeploymentInfo.getDeploymentInfo().setNodeStateForFmc(HaNodeState.getHaNodeStateEnumFromState(message.getState()));
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;

            case HA_STATE_GENERAL_FAILURE:
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;
            default:
                returnStatus = true;
        }
        return returnStatus;
    }

    private void updateDeploymentInfo(ClusteringMessage msg) {
        // Removes the node's info by id and queues PEER_NODE_LEFT. The before and after logs show
        // how getNumberOfNodes changed, if it did.
        logger.info("Before decrementing number of peer nodes : " + DeploymentInfo
                .getDeploymentInfo().getNumberOfNodes());
        DeploymentInfo.getDeploymentInfo().removeNodeInfoById(String.valueOf(msg.getNodeId()));
        logger.debug("After decrementing number of peer nodes : " + DeploymentInfo
                .getDeploymentInfo().getNumberOfNodes());
        logger.info(StringUtils
                .getPrintableClusteringMessage(msg, "Update deployment info with following info"));
        // The trigger carries the node id as a String, in the same form passed to
        // removeNodeInfoById.
        putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.PEER_NODE_LEFT), String.class,
                String.valueOf(msg.getNodeId())));
    }

    private void setHaSyncIsInProgress() {
        DeploymentInfo.getDeploymentInfo().setHaSetupInProgress(true);
    }

    private void setSyncNodeId(int nodeId) {
        DeploymentInfo.getDeploymentInfo().setSyncInProgressNodeId(nodeId);
    }

    /**
     * Stores the StartDeployment in the global vars and also sends it with
     * CLUSTER_HOLD_LINA_TRIGGER, so the FSM gets it both through the trigger and through shared
     * state.
     */
    private void syncAppConfigToSecondary(long msgTimestampOnCD){
        StartDeployment startDeployment = getStartDeployment(msgTimestampOnCD);
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setStartDeployment(startDeployment);
        putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_HOLD_LINA_TRIGGER), StartDeployment.class,
                startDeployment));
    }


    private StartDeployment getStartDeployment(long msgTimestampOnCD){
        // Only the timestamp varies between calls. The path and database names are fixed, and the
        // transaction id is always 0.
        StartDeployment startDeployment = new StartDeployment();

        //Path and database name are fixed here.
        startDeployment.setDeploymentPath("deploymentDbPath");
        startDeployment.setDeploymentDatabase("policy_deployment.db");

        long initTransactionId = 0;
        startDeployment.setTransactionId(initTransactionId);
        startDeployment.setMessageReceivedTimestampOnCD(msgTimestampOnCD);

        return startDeployment;
    }

    /**
     * Handles events while this node is standby. Unlike the active handler, it never uses the
     * two-pass flags.
     */
    private boolean handleEventsInHaStandbyState(ClusteringMessage message) {


        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(message.getState());
        String infoString = createInfoString(HaNodeState.HA_STATE_STANDBY_CONFIG, HaNodeState.HA_STATE_ACTIVE);

        logger.debug(infoString);
        boolean returnStatus;
        switch(nodeStateInMessage){

            case HA_STATE_DISABLED:
                // Disabled while standby is handled by deployment type and attempt count in
                // resetIfReceivedStateDisabledMsgForMyself.
                returnStatus = resetIfReceivedStateDisabledMsgForMyself(message, infoString);
                break;

            case HA_STATE_ACTIVE:
                // An Active event either triggers a master-switch rollback, a cold-state read, or
                // nothing, depending on which node it names.
                returnStatus = resetState(message, infoString);

                break;

            case HA_STATE_STANDBY_APPSYNC:
                // A peer entering app sync is forwarded and marks HA setup as in progress, while
                // the event is consumed.
                updateNodeStateAndSendMsgToCcm(message);
                setHaSyncIsInProgress();
                returnStatus = true;
                break;

            case HA_STATE_STANDBY_CONFIG:
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;

            case HA_STATE_STANDBY:
                /* Not handling for now, since the state machine thinks it is stndby.
                 * Only when we get active message does it move on and so we wait:
                 */
                logUnexpectedNodeStateMessage(message, infoString + ACTIVE_MSG_EXPECTED_BEFORE_THIS);
                // Even though the event is logged as unexpected, a standby unit still raises its
                // node count to two.
                if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() ==
                        EnumeratedDeploymentModes.HA_STANDBY) {
                    if (DeploymentInfo.getDeploymentInfo().getNumberOfNodes() < 2) {
                        DeploymentInfo.getDeploymentInfo().setNumberOfNodes(2);
                        logger.debug("Number of nodes : " + DeploymentInfo.getDeploymentInfo().getNumberOfNodes());
                    }
                }
                // The FMC state is reset to UNINITIALIZED, while the local HaNodeState stays
                // unchanged.
                DeploymentInfo.getDeploymentInfo().setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                returnStatus = true;
                break;
            case HA_STATE_PEER_FAILED:
                // Peer failure on the standby removes the peer and sets the FMC state. Unlike the
                // active handler, it does not forward the event to CCM.
                updateDeploymentInfo(message);
                DeploymentInfo.getDeploymentInfo().setNodeStateForFmc(HaNodeState.getHaNodeStateEnumFromState(message.getState()));
                returnStatus = true;
                break;
            case HA_STATE_GENERAL_FAILURE:
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;
            default:
                returnStatus = true;
        }
        return returnStatus;
    }

    /**
     * Active or Standby naming this node keeps the message and queues a cold-state read. An event
     * about another node is logged and dropped.
     */
    private boolean resetIfMessageIsForMe(ClusteringMessage message, String infoString)
    {
        boolean returnStatus;

        if (isMessageForMe(message)) {
            returnStatus = parseShowFailover();
        } else {
            logUnexpectedNodeStateMessage(message, infoString);
            returnStatus = true;
        }

        return returnStatus;
    }

    private boolean resetState(ClusteringMessage message, String infoString) {
        // Clears the active-state two-pass flag, so once this node becomes active the next Active
        // event about another node starts with a cold-state read.
        parseFailoverReqIssued = false;
        boolean returnStatus;

        if(isMessageForMe(message)) {
            ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars =
                    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
            CdState cdState = StateStore.getStateStoreInstance().loadCdState();
            logger.debug("Current Deployment Type:" + clusteringDeploymentGlobalVars.getDeploymentType()
                    + "  Current CD State:" + (cdState != null ? cdState.getCdstate() : null));
            // The switch is handled in place only for a normal deployment caught while CD waits in
            // CLUSTER_SLAVE_WAIT_FOR_LINA_CONFIG_APPLY. A null deployment type or a missing CD
            // state falls through to the cold-state read, which keeps the message.
            if (clusteringDeploymentGlobalVars.getDeploymentType() != null && cdState != null &&
                    (clusteringDeploymentGlobalVars.getDeploymentType().equalsIgnoreCase(EnumeratedDeploymentTypes.
                            NORMAL_DEPLOYMENT.toString())) && (cdState.getCdstate() ==
                    EnumeratedStates.CLUSTER_SLAVE_WAIT_FOR_LINA_CONFIG_APPLY)) {
                logger.info("Failover/Switch of Master/Active happened. Need to rollback Sensor and Lina Configurations " +
                        "before transitioning to corresponding INIT states");
                updateNodeStateAndSendMsgToCcm(message);
                // If the active side had failed and this standby already got the end-config
                // sequence, request a rollback of Lina and sensor configs and clear that failure
                // flag. Otherwise, set the global flag asking for a cold-state transition.
                if (clusteringDeploymentGlobalVars.isSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby()) {
                    clusteringDeploymentGlobalVars.setWantToDoRollbackLinaSensorConfigsForMasterSwitch(true);
                    clusteringDeploymentGlobalVars.setIsSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby(false);
                } else {
                    clusteringDeploymentGlobalVars.setWantToGoToColdState(true);
                }
                returnStatus = true;
            } else {
                returnStatus = parseShowFailover();
            }
        } else {
            // The master id is stored as a string and compared as an int. A different id queues a
            // cold-state read, and in both cases the event is consumed.
            if (message.getNodeId() !=
                    HelperUtils.getIntValueFromString(HelperUtils.getClusterMasterNodeId())) {
                logger.debug("Master Node has changed, So Reset to understand who is the new Master");
                parseShowFailover();
            } else {
                logger.debug("Master Node has not changed. So no need to parse show failover for this event");
            }
            returnStatus = true;
        }
        return returnStatus;
    }

    private boolean resetIfReceivedStateDisabledMsgForMyself(ClusteringMessage message, String infoString) {

        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        String deploymentType =
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                        .getDeploymentType();

        boolean returnStatus;

        if (isMessageForMe(message)) {
            // valueOf needs deploymentType to be the exact name of an EnumeratedDeploymentTypes
            // constant, or it throws IllegalArgumentException. Only a standby leaving HA through
            // either standalone type takes this branch.
            if (deploymentType != null &&
                    deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY &&
                    (EnumeratedDeploymentTypes.valueOf(deploymentType) ==
                            EnumeratedDeploymentTypes.BECOME_STAND_ALONE ||
                            EnumeratedDeploymentTypes.valueOf(deploymentType)
                                    == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) {
                logger.debug("Received HA_STATE_DISABLED on Standby, sending nodestatus to CCM");
                updateNodeStateAndSendMsgToCcm(message);
                // Forwards the state first, then queues the trigger that clears the standby
                // failover config, and consumes the event.
                putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.
                        getTrigger(EnumeratedTrigger.HA_CLEAR_STANDBY_FAILOVER_CONFIG_TRIGGER)));
                returnStatus = true;
            } else {
                // Same key formula as handleMessageFromLinaComm, which increments the count before
                // dispatch. A count of 1 means the first pass, which goes cold and keeps the
                // message. On the second pass the count is 2 and the message is consumed.
                int eventStateNodeIdPairKey = message.getState() + message.getNodeId();
                if (linaEventProcessingCountMap.get(eventStateNodeIdPairKey) != null &&
                        linaEventProcessingCountMap.get(eventStateNodeIdPairKey) == 1) {
                    logger.debug("The state machine has to gointo cold state here to figure out the actual device " +
                            "state. Hence not removing message from Queue ");
                    returnStatus = parseShowFailover();
                } else {
                    logger.debug("The state machine has previously gone into  cold state here to figure out the " +
                            "actual device state. Hence bypassing going into Cold state and marking event for deletion ");
                    returnStatus = true;
                }
            }
        } else {
            logger.error(infoString + MSG_EXPECTED_ONLY_FOR_LOCAL_NODE);
            returnStatus = true;
        }
        return returnStatus;
    }

    /**
     * Handles events while this node is receiving the app sync from the active unit.
     */
    private boolean handleEventsInHaAppSyncState(ClusteringMessage message) {
        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(message.getState());
        String infoString = createInfoString(HaNodeState.HA_STATE_STANDBY_CONFIG);

        logger.debug(infoString);
        boolean returnStatus;

        // Both two-pass counters are cleared on every event handled in this state.
        parseFailoverIssuedTimes = 0;
        parseFailoverReqIssued = false;
        switch (nodeStateInMessage) {
            case HA_STATE_DISABLED:
                // HA setup is cleared before the Disabled handling, so an aborted sync no longer
                // counts as in progress.
                DeploymentInfo.getDeploymentInfo().setHaSetupInProgress(false);
                returnStatus = resetIfReceivedStateDisabledMsgForMyself(message,infoString);
                break;

            case HA_STATE_ACTIVE:
                //reset the show failover state, if message is for this node:
                returnStatus = resetIfMessageIsForMe(message,infoString);
                break;

            case HA_STATE_STANDBY_APPSYNC:
                setHaSyncIsInProgress();
                returnStatus = true;
                break;

            case HA_STATE_STANDBY_CONFIG:
                // Only this node moving on to config sync is expected here; it is stored and
                // forwarded.
                if (isMessageForMe(message)) {
                    updateNodeStateAndSendMsgToCcm(message);
                    returnStatus = true;
                } else {
                    logUnexpectedNodeStateMessage(message, infoString);
                    returnStatus = true;
                }
                break;

            case HA_STATE_STANDBY:
                if (isMessageForMe(message)) {
                    // Only reached for this node, so a local Standby always keeps the message and
                    // queues a cold-state read.
                    returnStatus = resetIfMessageIsForMe(message, infoString);
                } else {
                    logUnexpectedNodeStateMessage(message, infoString);
                    returnStatus = true;
                }
                break;

            case HA_STATE_PEER_FAILED:
                logUnexpectedNodeStateMessage(message, infoString);
                returnStatus = true;
                break;

            case HA_STATE_GENERAL_FAILURE:
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;

            default:
                returnStatus = true;
        }

        return returnStatus;
    }

    /**
     * Handles events while this node is receiving config from the active unit. A Standby event for
     * this node completes that step.
     */
    private boolean handleEventsInHaStandbyConfigState(ClusteringMessage message) {
        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(message.getState());
        String infoString = createInfoString(HaNodeState.HA_STATE_STANDBY);

        logger.debug(infoString);

        boolean returnStatus;
        switch (nodeStateInMessage) {
            case HA_STATE_DISABLED:
                returnStatus = resetIfReceivedStateDisabledMsgForMyself(message,infoString);
                break;

            case HA_STATE_ACTIVE:
                //reset the show failover state, if message is for this node
                returnStatus = resetIfMessageIsForMe(message,infoString);
                break;

            case HA_STATE_STANDBY_APPSYNC:
            case HA_STATE_STANDBY_CONFIG:
            case HA_STATE_PEER_FAILED:
                logUnexpectedNodeStateMessage(message, infoString);
                returnStatus = true;
                break;

            case HA_STATE_STANDBY:
                // As in the standby handler, a standby unit raises its node count to two whichever
                // node the event names.
                if(DeploymentInfo.getDeploymentInfo().getDeploymentMode() ==
                        EnumeratedDeploymentModes.HA_STANDBY){
                    if(DeploymentInfo.getDeploymentInfo().getNumberOfNodes() < 2) {
                        DeploymentInfo.getDeploymentInfo().setNumberOfNodes(2);
                        logger.debug("Number of nodes @ handleEventsInHaStandbyConfigState: " + DeploymentInfo.getDeploymentInfo().getNumberOfNodes());
                    }
                }

                if (isMessageForMe(message)) {
                    // Queues GOTO_SWITCH_STATE before updating and forwarding the local state.
                    persistConfigOnStandby();
                    updateNodeStateAndSendMsgToCcm(message);
                    returnStatus = true;
                } else {
                    logUnexpectedNodeStateMessage(message, infoString);
                    returnStatus = true;
                }
                // Applies to both branches, so the FMC state is reset even when the event was
                // logged as unexpected.
                DeploymentInfo.getDeploymentInfo().setNodeStateForFmc(HaNodeState.UNINITIALIZED);
                break;

            case HA_STATE_GENERAL_FAILURE:
                updateNodeStateAndSendMsgToCcm(message);
                returnStatus = true;
                break;

            default:
                returnStatus = true;
        }
        return returnStatus;
    }

    private void persistConfigOnStandby() {
        putIntoDeque(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_SWITCH_STATE)));
    }

    /**
     * Builds the debug text from the current state and the expected states. From HA_STATE_ACTIVE
     * with one expected state HA_STATE_STANDBY it gives "From CurrentState:HA_STATE_ACTIVE
     * Expected Messages State is HA_STATE_STANDBY ", with the plural "s are " used for two or
     * more.
     */
    private String createInfoString(HaNodeState... expectedStates) {
        StringBuilder sb = new StringBuilder();
        sb.append("From CurrentState:").append(DeploymentInfo.getDeploymentInfo().getHaNodeState().name());
        sb.append(" Expected Messages State").append(expectedStates.length > 1 ? "s are " : " is ");

        for(HaNodeState nodeState : expectedStates){
            sb.append(nodeState.name()).append(" ");
        }
        return sb.toString();
    }

    private void logUnexpectedNodeStateMessage(ClusteringMessage message, String tailingMessage) {
        // Writes two error lines: the state and message, then the caller's text about what was
        // expected.
        logger.error("In state "+ DeploymentInfo.getDeploymentInfo().getHaNodeState().name() +
                " received unexpected message \n" +
                StringUtils.getPrintableClusteringMessage(message,null));
        logger.error(tailingMessage);
    }

    private ResponseTrigger getColdStateTrigger() {
        // Each call wraps the trigger from FsmTriggerSingletonFactory in a new ResponseTrigger.
        return new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_COLD_STATE));
    }

/***********************************************************************************************************************
 * Core Implementation method for reading from Queue and peeking at event state
 **********************************************************************************************************************/

    public boolean handleMessageFromLinaComm() {

        // The deque must not be empty, since peekFirst then returns null. processEvents ensures
        // this by calling wantToProcessEvent first.
        ClusteringMessage clusteringMessage = linaCommunicatorReadDeque.peekFirst();
        // Sums the state value and the node id. The same key is recomputed in
        // resetIfReceivedStateDisabledMsgForMyself to read the attempt number.
        int eventStateNodeIdPairKey = clusteringMessage.getState() + clusteringMessage.getNodeId();

        if (!linaEventProcessingCountMap.containsKey(eventStateNodeIdPairKey)) {
            linaEventProcessingCountMap.put(eventStateNodeIdPairKey, 1);
        } else {
            linaEventProcessingCountMap.put(eventStateNodeIdPairKey, linaEventProcessingCountMap.get(eventStateNodeIdPairKey) + 1);
        }
        boolean res = shouldProcessedMsgBeRemoved(clusteringMessage);

        //If shouldProcessedMsg says dont remove message but
        // we have processed the state machine based on lina event more than 3 times,
        // whats in q is irrelevant and we should know nothing more, else there could be an infinite goto_cold_state loop.
        if(!res && linaEventProcessingCountMap.get(eventStateNodeIdPairKey) <= 3){
            logger.debug(StringUtils.
                    getPrintableClusteringMessage(clusteringMessage, "Not removing message from Q " +
                            "as we need more info:"));
            // Deployment info is stale until the device state has been read again
            DeploymentInfo.getDeploymentInfo().setUpdated(false);
        }else {
            logger.debug("Number of times the lina event was attempted to be processed:" +
                    linaEventProcessingCountMap.get(eventStateNodeIdPairKey));
            logger.debug(StringUtils.getPrintableClusteringMessage(clusteringMessage,
                    "Processed this Event. Removing message from Q"));
            try {
                // The count entry is dropped before the message is taken, so a later identical
                // event starts again at 1.
                linaEventProcessingCountMap.remove(eventStateNodeIdPairKey);
                linaCommunicatorReadDeque.takeFirst();
                res = true;
            }catch(InterruptedException e){
                // If interrupted, res keeps the handler's result and the message stays at the
                // head.
                logger.warn("Thread interrupted when removing element from linaCommunicatorReadDeque");
            }
        }
        return res;
    }

    private void updateNodeStateAndSendMsgToCcm(ClusteringMessage message) {

        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

        // The local HaNodeState changes only for events about this node, and never to
        // GENERAL_FAILURE or PEER_FAILED.
        if(isMessageForMe(message) &&
                (HaNodeState.getHaNodeStateEnumFromState(message.getState()) !=
                                HaNodeState.HA_STATE_GENERAL_FAILURE) &&
                (HaNodeState.getHaNodeStateEnumFromState(message.getState()) !=
                                HaNodeState.HA_STATE_PEER_FAILED)){
            logger.debug(StringUtils.getPrintableClusteringMessage(message, "" +
                    "Updating HaNodeState in Deployment info from " + deploymentInfo.getHaNodeState().name()
                    + " to " + HaNodeState.getHaNodeStateEnumFromState(message.getState())));
            deploymentInfo.setHaNodeState(HaNodeState.getHaNodeStateEnumFromState(message.getState()));
        }

        //Events about other nodes are forwarded only from active, standalone or master nodes
        if(deploymentInfo.getDeploymentMode() ==
                EnumeratedDeploymentModes.HA_ACTIVE ||
                deploymentInfo.getDeploymentMode() ==
                        EnumeratedDeploymentModes.SINGLE_DEVICE_MODE ||
                deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER || isMessageForMe(message)) {
                logger.debug(StringUtils.getPrintableClusteringMessage(message, "Forwarding Clustering Message:"));
                ccmCommunicator.sendNodeStateEventMessage(message,true);
        }else {
            logger.trace(StringUtils.getPrintableClusteringMessage(message, "Not forwarding message to CCM:"));
        }

    }

/***********************************************************************************************************************
 * LinaEventHandlerIf methods
 **********************************************************************************************************************/

    /* Processes queued events while holding the lock of
     * ClusteringDeploymentGlobalVars.
     */
    @Override
    public void processEvents() {
        // Becomes true once a message is kept, ending the loop so a retained message is not
        // retried in a tight cycle.
        boolean returnEarly = false;
        // Event handling runs entirely under this global lock, so it cannot interleave with other
        // code synchronizing on the same object.
        synchronized (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getLockObject()) {
            // The loop stops when the queue empties, when wantToProcessEvent refuses, or when a
            // message was kept.
            while (wantToProcessEvent() && !returnEarly) {
                logger.trace("Processing event Q");
                returnEarly = !handleMessageFromLinaComm();
            }
        }
    }

    @Override
    public synchronized boolean wantToProcessEvent(){

        boolean res = false;

        // An empty queue or a DeploymentInfo not marked updated returns false without touching
        // prevWantToProcessValue.
        if (!linaCommunicatorReadDeque.isEmpty() && DeploymentInfo.getDeploymentInfo().isUpdated()) {
            ClusteringMessage msg = peekMessage();
            assert(msg != null);

            if(ccmCommunicator.isDeploymentOngoing()) {
                //Only three types of Events are handled while
                // deployment is running. Rest of them may conflict with state machine
                boolean tempRes = isEventToBeProcessedDuringDeployment(msg);
                if (tempRes) {
                    res = true;
                    logger.trace(StringUtils.getPrintableClusteringMessage(msg,
                            "Found Node-Leave-Event/Node-Disabled Event (or) " +
                                    "Master Event for myself during deployment, so processing it"));
                } else {
                    logger.trace(StringUtils.getPrintableClusteringMessage(msg,
                            "Deployment is currently running. So not processing " +
                                    "this Event as it is not Critical"));
                }
            }else {
                res = true;
            }

            // Logs only when the answer flips, for example true then true then false gives two
            // trace lines.
            if(prevWantToProcessValue != res) {
                prevWantToProcessValue = res;
                logger.trace("WantToProcessEvent = " + res + "\nSize of q = " + linaCommunicatorReadDeque.size());
            }
        }
        return res;
    }


    /**
     * True only for an Active event about this node while HA setup is in progress, the mode is
     * CLUSTER_SLAVE and the given FSM state is SWITCH. A null message gives false.
     */
    private boolean canMasterEventBeProcessed(ClusteringMessage msg, EnumeratedStates currentState) {
        boolean res = false;
        if(null != msg) {
            HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(msg.getState());
            res = isMessageForMe(msg) && DeploymentInfo.getDeploymentInfo().isHaSetupInProgress() &&
                    DeploymentInfo.getDeploymentInfo().getDeploymentMode() ==
                            EnumeratedDeploymentModes.CLUSTER_SLAVE
                    && currentState == EnumeratedStates.SWITCH &&
                    nodeStateInMessage == HaNodeState.HA_STATE_ACTIVE;
        }
        return res;
    }

    private boolean isEventToBeProcessedDuringDeployment(ClusteringMessage msg) {
        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(msg.getState());
        // Peer failure and Disabled pass for any node, while Active passes only for this node.
        return (nodeStateInMessage == HaNodeState.HA_STATE_PEER_FAILED ||
                nodeStateInMessage == HaNodeState.HA_STATE_DISABLED || (nodeStateInMessage == HaNodeState.HA_STATE_ACTIVE && isMessageForMe(msg)));
    }

    @Override
    public void reset(){
        // Drops every pending event and clears the HA-setup flag. Attempt counts and the two-pass
        // flags keep their values.
        linaCommunicatorReadDeque.clear();
        DeploymentInfo.getDeploymentInfo().setHaSetupInProgress(false);
    }

    private ClusteringMessage peekMessage() {
        // Returns null when the queue is empty.
        return linaCommunicatorReadDeque.peekFirst();
    }

    public boolean isHaReverseConfigSyncWasAttemptedAndCDIgnoredIt() {
        return haReverseConfigSyncWasAttemptedAndCDIgnoredIt;
    }

}
