/*
 * Receives messages from the message layer, turns deployment requests into internal deployment
 * events, and reports their status back over the same channel. handle() sends each incoming
 * message to a registered CdMessageHandler when one exists, and otherwise routes it by name. A
 * start request passes through conditionallyInitiateDeployment, which admits or rejects it;
 * initiateDeployment then queues the admitted request and hands it to FTDEventProcessor. The head
 * of the queue stands for the running deployment, and each status sent through the status senders,
 * or a rejection, may remove it and move or delete the deployment archive. Batched requests arrive
 * in a container that CDMessageContainerProcessor splits and answers one by one, then returns as a
 * single reply. messageHandleMap is the shared state that links each reply to its request's handle
 * or processor, so entries must be stored before replies are built.
 */
package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.CdState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AbortDeployment;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.CDMessage;
import com.cisco.ngfw.messages.CDMessageContainer;
import com.cisco.ngfw.messages.ClusterNodeDetails;
import com.cisco.ngfw.messages.ClusterNodeInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigureManagerDetails;
import com.cisco.ngfw.messages.ConfigureManagerInfo;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.DeviceMode;
import com.cisco.ngfw.messages.FileTransferMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.OutOfBandChangeInfo;
import com.cisco.ngfw.messages.SspRestRequestResponse;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Acts both as the outgoing communicator and as the MsgHandler registered in registerHandler, so
 * one instance receives requests and also sends their replies on the handles it saved.
 */
public class CcmCommunicatorImpl <ClusterNodeSerialNumberAndNodeHostNamePair> extends AbstractCommunicatorImpl
        implements CcmCommunicatorInterface, MsgHandler {

    /*
    * Constants
    */
    static final String START_DEPLOYMENT = "START_DEPLOYMENT";
    /*
     * static members
     */
    private static Logger logger = Logger.getLogger(CcmCommunicatorImpl.class);
    /**
     * Counts the node-state events handed to the router by sendNodeStateEventMessage. The count
     * goes up before the send, so an event whose send fails is still counted.
     * getOutgoingNodeStateEventMsgCount reads it.
     */
    private final AtomicInteger outgoingNodeStateEventMsgCount = new AtomicInteger(0);
    /**
     * Id of the latest Node-Status-Request, stored by handle(). sendNodeStatusResponseMessage uses
     * it as the reply's message id, and each new request overwrites it. It is static, so every
     * instance shares it.
     */
    private static String incomingNodeStatusMessageId;
    /**
     * Path of the deployment database most recently opened by conditionallyInitiateDeployment or
     * setDeploymentTypeInformation. It is static and shared by every instance.
     */
    private static String dbName = "";
    /**
     * Admission flag for the request being checked. It is set true once the busy checks pass. A
     * database failure, any exception in the checks, or
     * rejectSpecialDeploymentsBasedOnSpecialChecks sets it false. It is static, so every instance
     * reads and writes one value.
     */
    private static boolean doCDWantToProceedWithThisDeployment;
    /**
     * Id of the latest Cluster-Node-Details-Request. The container processor sets it just before
     * it calls processClusterNodeDetailsRequest, and the failure reply is addressed and looked up
     * with it.
     */
    private static String incomingClusterNodeDetailsMessageId;
    /**
     * Id of the latest Configure-Manager-Details-Request. It is set and used in the same way as
     * incomingClusterNodeDetailsMessageId, for the manager-details failure reply.
     */
    private static String incomingConfigureManagerDetailsMessageId;
    /**
     * Latest instance built by getNewInstance. It is null until the first call.
     */
    private static CcmCommunicatorImpl ccmCommunicatorInstance = null;
    /**
     * Runs the management-interface command for MANAGEMENT_INTERFACE_DISCOVERY inner messages and
     * returns its exit value and output.
     */
    private LinuxSystemCommand perlCall = new LinuxSystemCommand();
    /**
     * getManagementInterfaceData prefixes this command with HelperUtils.getSystemCommandPrefix()
     * before running it.
     */
    private final static String _GET_NETWORK_DETAILS_COMMAND = "/usr/bin/perl -MFlyLoader -e 'SF::NetworkConf::NetworkSettings::getManagementIPDetails();'";

    /*
     * Instance Variables
     */
    private Map<String,Object> messageHandleMap = new HashMap<String,Object>();
    /**
     * Router for show commands, node-status requests and the cluster or manager detail requests.
     * It is set through setMsgRouter. handle() and the detail handlers check it for null, but the
     * status senders, processShowXmlResponse and sendNodeStateEventMessage use it directly, so it
     * must be set before any of those run.
     */
    private MessageRouter msgRouter;
    /**
     * Start-deployment requests admitted by initiateDeployment, oldest first. The head is the
     * running deployment, and isDeploymentOngoing reports a non-empty queue.
     * processPendingDeploymentQ removes the head only when a SUCCESS or FAILURE status carries the
     * head's transaction id.
     */
    private Deque<StartDeployment> startDeploymentMsgQ = new ArrayDeque<>();

    /**
     * Passes the response-trigger deque to AbstractCommunicatorImpl and supplies no message-layer
     * handler.
     */
    public CcmCommunicatorImpl(BlockingDeque<ResponseTrigger> deque) {
        super(deque);
    }

    /**
     * getNewInstance uses this constructor. The message-layer handler given here is the one that
     * every send and registration reaches through getMessageLayerCommunicationHandler().
     */
    public CcmCommunicatorImpl(BlockingDeque<ResponseTrigger> deque, CommunicationInterface messageLayerCommunicationHandler) {
        super(deque, messageLayerCommunicationHandler);
    }

    /**
     * A new instance on the given handler for each start of the dispatcher; getInstance returns
     * the latest one.
     */
    public static CcmCommunicatorInterface getNewInstance(BlockingDeque<ResponseTrigger> deque, CommunicationInterface messageLayerCommunicationHandler) {
        // Replaces any earlier instance. A caller that still holds an older reference keeps that
        // instance's own queue and handle map, which are separate from the new one's.
        ccmCommunicatorInstance =  new CcmCommunicatorImpl(deque, messageLayerCommunicationHandler);
        return ccmCommunicatorInstance;
    }

    /**
     * Returns null until getNewInstance has run.
     */
    public static CcmCommunicatorInterface getInstance() {
        return ccmCommunicatorInstance;
    }

    /**
     * Admits or rejects one StartDeployment request, with checks run in this order. HA standby or
     * cluster slave mode rejects it, a running backup rejects it, and a running app sync rejects
     * it. A deployment already in progress sends it to handleOutOfOrderStartDeploymentMessage.
     * After that the deployment type is read from the deployment database, or for a manual
     * rollback the rollback lock file is taken. Only then is initiateDeployment called; any
     * failure ends in rejectStartDeploymentMessageFromUM with the last rejection text that was
     * set.
     */
    @Override
    public void conditionallyInitiateDeployment( StartDeployment message) {
        // Fallback rejection text. Branches that fail for a known reason replace it before they
        // reject.
        String rejectionLogMessageIfAny = "Error while initiating deployment";
        try {
            StateStore stateStore = StateStore.getStateStoreInstance();
            // loadHaState below reads this store. When the store is missing,
            // determineDeviceVariablesAndDeployMode runs first with a fresh DeploymentContext.
            if(!stateStore.doesHaStateStoreExist()) {
                logger.error("HA_STATE file does not exist. Create HA_STATE store and update details");
                DeploymentHelper.determineDeviceVariablesAndDeployMode(new DeploymentContext());
            }

            HaState haState = StateStore.getStateStoreInstance().loadHaState();

            // check if deployment is get triggered on slave node. Don't process deployment request.
            if (haState.getRuntimeCdMode() == EnumeratedDeploymentModes.HA_STANDBY ||
                    haState.getRuntimeCdMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
                logger.info("Received Start Deployment message:\n"
                        + message.toJson()+"\n This is a slave device returning failure.");
                rejectionLogMessageIfAny = "This is a slave/ha standby device, rejecting deployment.";
                rejectStartDeploymentMessageFromUM(message, rejectionLogMessageIfAny);
                return;
            }

            // Both flags are read once and reused below, so all the branches decide on the same
            // backup and app-sync values.
            boolean isAppSyncRunning = DeploymentHelper.isAppSyncInProgress();
            boolean isBackupRunning = DeploymentHelper.isBackupInProgress();

            // Busy cases are ranked: a backup outranks an app sync, and an app sync outranks a
            // running deployment. For example, a backup and a deployment running together give the
            // backup message. A deployment running alone goes to out-of-order handling, which may
            // answer INPROGRESS instead of failing.
            if (DeploymentHelper.isDeploymentInProgress() || isAppSyncRunning || isBackupRunning) {

                if (isBackupRunning) {
                    logger.info(" Device Backup in progress. Hence rejecting deployment request.Please retry deployment after some time");

                    /* If the deployment type is POLICY ROLLBACK, display correct message in response */
                    if (EnumeratedDeploymentTypes.MANUAL_ROLLBACK.toString().equalsIgnoreCase(message.getDeploymentType())) {
                        rejectionLogMessageIfAny = "Device remote-backup is in progress. Please retry policy config rollback after sometime";
                    } else {
                        rejectionLogMessageIfAny = "Received a Start Deployment message with id :" +
                                message.getTransactionId() + ", since device remote-backup is in progress, rejecting deployment request. " +
                                "Please retry deployment after some time";
                    }
                    rejectStartDeploymentMessageFromUM(message, rejectionLogMessageIfAny);
                    return;
                }
                if(!isAppSyncRunning) {
                    logger.info("A deployment is currently going on, handling out of order deployment.");
                    handleOutOfOrderStartDeploymentMessage(message);
                    return;
                } else {
                    logger.info(" HA setup/AppSync is currently going on, Configuration Changes not Allowed.");
                     rejectionLogMessageIfAny = "Received a Start Deployment message with id :" +
                             message.getTransactionId() + ", since newNode join/AppSync process already going on, Configuration Changes are not allowed," +
                             " hence rejecting the deployment request. Please retry deployment after some time";
                    rejectStartDeploymentMessageFromUM(message, rejectionLogMessageIfAny);
                    return;
                }
            }
            // From this point the request is admitted unless the database read, or the exception
            // handler below, withdraws it.
            doCDWantToProceedWithThisDeployment = true;

            /* CD should not look up db for deployment type in case of manual rollback request.
             * CD will take the deployment info from message and proceed on processing of request.
             */
            if (!EnumeratedDeploymentTypes.MANUAL_ROLLBACK.toString().equals(message.getDeploymentType())) {
                // StringUtils.getDeploymentDbPath derives the database path from the message, and
                // the path then goes through Util.relocate. The result is kept in the static
                // dbName.
                dbName = Util.relocate(StringUtils.getDeploymentDbPath(message));
                DeploymentDbHandler ddb = new DeploymentDbHandler();
                String deploymentType = null;

                try {
                    if (!ddb.connect(dbName)) {
                        logger.error("Cannot connect to the database:" + dbName);
                        // A failed connect is turned into an SQLException so it takes the same
                        // path as any SQL error: admission is withdrawn and the request is later
                        // rejected.
                        throw new SQLException();
                    }
                    // getExactDeploymentType may downgrade an SSP_FTD_HA_DEPLOY type. The message
                    // is updated so the deployment task sees the corrected type.
                    deploymentType = getExactDeploymentType(ddb);
                    message.setDeploymentType(deploymentType);

                    // Paired-device info is only logged here. It is not stored on the message or
                    // in HA state.
                    String pairedDeviceInfo = StringUtils.sanitize(ddb.getPairedDeviceInfoFromMultiDeviceDeployTable());
                    logger.debug("DeploymentType for this new Deployment Initiated from FMC is: " + deploymentType + "  Paired Device Info:" + pairedDeviceInfo);

                } catch (SQLException e) {
                    doCDWantToProceedWithThisDeployment = false;
                    logger.error("DB Path/Connection Failure :- Check your dB path and make sure the dB exists: " + dbName + " ", e);

                } catch (Exception e) {
                    doCDWantToProceedWithThisDeployment = false;
                    logger.error("Exception while accessing data from DB:" + dbName + " ", e);
                } finally {
                    // Runs on every path, including a failed connect and a failed read.
                    ddb.disconnect();
                }
                logger.debug("Can Config Dispatcher Initiate Deployment Request from FMC?: " + doCDWantToProceedWithThisDeployment);
            } else {
                logger.info("Not fetching deployType from DB for Manual Rollback");
                File manualRollbackLockFile = null;
                try {
                    // The lock file keeps two rollbacks from running at once. If it already
                    // exists, the new request is rejected and the method returns; otherwise the
                    // file is created. An error while checking or creating it is only logged, and
                    // the rollback still goes ahead.
                    manualRollbackLockFile = new File(Constants.MANUAL_ROLLBACK_LOCK_FILE);
                    if (manualRollbackLockFile.exists()) {
                        rejectStartDeploymentMessageFromUM(message, "[ERROR] Another instance of Policy Rollback IN-PROGRESS.... CLI cannot be executed.");
                        return;
                    } else {
                        manualRollbackLockFile.createNewFile();
                    }
                } catch (Exception e) {
                    logger.error("Exception during manual rollback", e);
                }

            }
        } catch (Exception e) {
            // Any unexpected exception in the checks withdraws admission, so the request is
            // rejected with whichever rejection text was set last.
            logger.error("Error while initiating deployment", e);
            doCDWantToProceedWithThisDeployment = false;
        }
        // Requests that were not already rejected and returned above end here, either initiated or
        // rejected.
        if (doCDWantToProceedWithThisDeployment) {
            initiateDeployment(message);

        } else {
            rejectStartDeploymentMessageFromUM(message, rejectionLogMessageIfAny);
        }
    }

    /**
     * Reads the sanitized deployment type. An SSP_FTD_HA_DEPLOY request whose database has no
     * ssp_config table is treated as NORMAL_DEPLOYMENT; any other value is returned as sanitized.
     */
    private String getExactDeploymentType(DeploymentDbHandler ddb) throws SQLException {
        String deploymentType = StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable());
        if (EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY.toString().equals(deploymentType)) {
            if (!ddb.doesTableExist("ssp_config")) {
                deploymentType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.toString();
            }
        }
        return deploymentType;
    }

    /**
     * Reads the deployment type and paired-device info from the request's deployment database and
     * records them through saveHaState. It returns saveHaState's rejection text. When the database
     * cannot be read, saveHaState is never called and the result is an empty string. It also
     * updates the static dbName.
     */
    public String setDeploymentTypeInformation(StartDeployment startDeployment) {
        String deploymentType = null;
        String rejectionLogMessageIfAny = "";
         dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeployment));
        DeploymentDbHandler ddb = new DeploymentDbHandler();

        try {
            if (!ddb.connect(dbName)) {
                logger.error("Cannot connect to the database:" + dbName);
                throw new SQLException();
            }
            deploymentType = StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable());
            String pairedDeviceInfo = StringUtils.sanitize(ddb.getPairedDeviceInfoFromMultiDeviceDeployTable());
            logger.debug("DeploymentType for this new Deployment Initiated from FMC is: " + deploymentType + "  Paired Device Info:" + pairedDeviceInfo);
            rejectionLogMessageIfAny = saveHaState(deploymentType, pairedDeviceInfo, startDeployment);
        } catch (SQLException e) {
            logger.error("DB Path/Connection Failure :- Check your dB path and make sure the dB exists: " + dbName + " ", e);
        } catch (Exception e) {
            logger.error("Exception while accessing data from DB:" + dbName + " ", e);
        }
        finally {
            ddb.disconnect();
        }
        return rejectionLogMessageIfAny;
    }


    /**
     * Records the requested type in DeploymentInfo, clears the clustering deployment type, and
     * updates the HA bootstrap state for pairing, unpairing and swap requests. A non-empty result
     * is the reason the request is not allowed in the current mode, and that path also clears
     * doCDWantToProceedWithThisDeployment. An empty result means no objection.
     */
    public String saveHaState(String deploymentType, String pairName, StartDeployment currentStartDeployment) {
        String rejectionLogMessageIfAny = "";
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        // Only the stored copy is upper-cased. The enum lookup below uses the string as passed, so
        // "become_ha_primary" fails valueOf and is handled as NORMAL_DEPLOYMENT.
        deploymentInfo.setDeploymentType(deploymentType.toUpperCase());
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setDeploymentType(null);
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        // The deployment saved in the state store. When its transaction id matches the incoming
        // one, a pairing request is allowed even if the standalone bootstrap state is not set.
        StartDeployment startDeploymentBeforeSystemReboot = stateStore.loadCurrentDeploy();
        // Starts as NORMAL_DEPLOYMENT, so any name that valueOf cannot match falls back to it. The
        // default branch is reached only by enum values that have no case of their own.
        EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
        try {
            deployType = EnumeratedDeploymentTypes.valueOf(deploymentType);
        } catch (Exception e) {
            logger.error("Unknown deployment type is initiated");
        }
        switch (deployType) {
            // Because || binds looser than &&, the test reads: not in single-device mode, or
            // (standalone bootstrap not set and no saved deployment with the same transaction id).
            // For example, single-device mode, bootstrap not standalone, and a saved deployment
            // with the same id give false, so the node becomes PRIMARY in PAIRING.
            case BECOME_HA_PRIMARY:
                // Runs before the mode check, so a stale UNPAIRING state left during init is reset
                // to STANDALONE and saved first.
                resetBootstrapStateToStandalone(stateStore, haState);
                if (deploymentInfo.getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                        || (!HelperUtils.isStandaloneDeviceBootStrapStateSet()) && (
                                startDeploymentBeforeSystemReboot == null ||
                                startDeploymentBeforeSystemReboot.getTransactionId() != currentStartDeployment.getTransactionId())
                ) {

                    rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);

                } else {
                    // An existing HA state keeps its other fields, and only pair name, role and
                    // bootstrap state change. Without one, a new state is built from
                    // DeploymentInfo's node state and mode.
                    if (haState != null) {
                        haState.setPairName(pairName);
                        haState.setNodeRole(HaState.HA_NODE_ROLE.PRIMARY);
                        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRING);
                    } else {
                        haState = new HaState(pairName, HaState.HA_NODE_ROLE.PRIMARY, HaState.HA_BOOTSTRAP_STATE.PAIRING,
                                deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                    }
                    stateStore.saveHaState(haState);
                }
                break;

            case BECOME_HA_SECONDARY:
                logger.debug("BECOME HA SECONDARY is Initiated from Unified Manager/FMC");
                resetBootstrapStateToStandalone(stateStore, haState);
                // Same rule as BECOME_HA_PRIMARY, but the accepted node takes the SECONDARY role.
                if (deploymentInfo.getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                        || (!HelperUtils.isStandaloneDeviceBootStrapStateSet())
                            && (startDeploymentBeforeSystemReboot == null
                                || startDeploymentBeforeSystemReboot.getTransactionId() != currentStartDeployment.getTransactionId()
                            )
                ) {
                    rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);

                } else {
                    if (haState != null) {
                        haState.setPairName(pairName);
                        haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRING);
                    } else {
                        haState = new HaState(pairName, HaState.HA_NODE_ROLE.SECONDARY, HaState.HA_BOOTSTRAP_STATE.PAIRING,
                                deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                    }
                    stateStore.saveHaState(haState);
                }
                break;
            case BECOME_STAND_ALONE:
            case BECOME_STAND_ALONE_FORCE:

                /*
                 * If the system goes for a reboot and CD inits from stable device mode
                 * and if Unify process initiates a deployment to break an HA node
                 * it must be processed always and restet the bootstrap state to unpair
                 */
                logger.debug("HA UN-PAIRING process initiated from Unified Manager/FMC: " + deploymentType);
                // Unpairing is never rejected here. The HA state is reloaded and moved to
                // UNPAIRING; when none is stored, one is built whose role comes from
                // DeploymentInfo.
                haState = stateStore.loadHaState();
                //this is a case after reboot.
                if (haState != null) {
                    haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.UNPAIRING);
                } else {
                    // this is a case where a pair node switches to HA PAIR UNPAIR mid flow, in that case read the deployment info
                    HaState.HA_NODE_ROLE nodeRole;
                    // Node id 255 is taken as a standalone node. Any other id becomes PRIMARY or
                    // SECONDARY according to isNodeHaPrimary().
                    if (deploymentInfo.getNodeId() == 255) {
                        nodeRole = HaState.HA_NODE_ROLE.STANDALONE;
                    } else {
                        nodeRole = deploymentInfo.isNodeHaPrimary() ? HaState.HA_NODE_ROLE.PRIMARY : HaState.HA_NODE_ROLE.SECONDARY;
                    }
                    haState = new HaState(pairName, nodeRole, HaState.HA_BOOTSTRAP_STATE.UNPAIRING,
                            deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                }

                stateStore.saveHaState(haState);
                break;
            case SWAP_ACTIVE:
                logger.debug("Swap/Switch Active Standby is Initiated from Unified Manager/FMC: " + deploymentType);
                // A swap is allowed only in HA_ACTIVE mode with a stored HA state in the PAIRED
                // bootstrap state. It changes no HA state here.
                if (deploymentInfo.getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE
                        || (haState == null) || (haState.getHaBootstrapState() != HaState.HA_BOOTSTRAP_STATE.PAIRED)) {
                    rejectionLogMessageIfAny = rejectSpecialDeploymentsBasedOnSpecialChecks(deploymentType);
                }
                break;
            case NORMAL_DEPLOYMENT:
                // A normal deployment only clears a stale UNPAIRING state. It is never rejected
                // here.
                resetBootstrapStateToStandalone(stateStore, haState);
                logger.debug("Normal Deployment is Initiated from Unified Manager/FMC/Onbox");
                break;
            case LINA_ONLY_DEPLOYMENT:
                //No need to update ha-state for lina only deployment.
                logger.debug("Normal Deployment is Initiated from Unified Manager/FMC/Onbox");
                break;
            default:
                logger.error("Unknown deployment Type, skipping HA State store");
                break;
        }
        return rejectionLogMessageIfAny;
    }

    /**
     * Resets a stuck UNPAIRING bootstrap state to STANDALONE and saves it, but only when every
     * other condition also holds: the dispatcher is in an init state, the stored FSM state is
     * HA_STATE_DISABLED, and the runtime mode is SINGLE_DEVICE_MODE. Otherwise nothing changes.
     */
    private void resetBootstrapStateToStandalone(StateStore stateStore, HaState haState) {
        if (HelperUtils.checkIfCdIsInInitState()
                && haState != null
                && haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.UNPAIRING
                && haState.getLinaFsmState() == HaNodeState.HA_STATE_DISABLED
                && haState.getRuntimeCdMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
        ) {
            logger.error("Bootstrap state was set to unpairing. Resetting it to standalone");
            haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
            stateStore.saveHaState(haState);
            return;
        }
    }

    /**
     * Builds the rejection text from the current deployment mode and bootstrap state. The
     * bootstrap state shows as null when no HA state is stored. As a side effect it withdraws
     * admission by clearing doCDWantToProceedWithThisDeployment.
     */
    private String rejectSpecialDeploymentsBasedOnSpecialChecks(String deploymentTypeFromFMC) {
        HaState ha = StateStore.getStateStoreInstance().loadHaState();
        String currentBootstrapState = null;
        if (ha != null) {
            currentBootstrapState = ha.getHaBootstrapState().toString();
        }
        doCDWantToProceedWithThisDeployment = false;
        String rejectionLog = "Device is currently in mode: " +
                DeploymentInfo.getDeploymentInfo().getDeploymentMode() +
                " and in Bootstrap State: " + currentBootstrapState +
                " . It's not possible to initiate " + deploymentTypeFromFMC +
                " special request at this device mode and bootstrap State; Hence Rejecting this Illegal Deployment request from FMC";
        return rejectionLog;
    }

    @Override
    public void initiateDeployment(final StartDeployment message) {
        // The global clustering lock makes the queue check and the enqueue one step with respect
        // to other holders of that lock, so two requests cannot both see an empty queue and both
        // start.
        synchronized (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getLockObject()) {
            logger.trace("Acquired lock. Going to check if CD can process startDeployment request");
            if (canCDInitiateDeployment()) {
                logger.info("Initiating deployment for " + message.getTransactionId());
                // The request is queued before the event is raised, so later statuses for this
                // transaction can be matched against the queue head.
                addStartDeploymentMessageToQ(message);
                try {
                    logger.info(" Starting the Deployment Task ");
                    CDMessage cdMessage = new CDMessage();
                    cdMessage.setName("StartDeployment");
                    // The internal event id is the transaction id with a CD-INTERNAL- prefix, and
                    // the content is the request as JSON.
                    cdMessage.setMessageId("CD-INTERNAL-" + message.getTransactionId());
                    cdMessage.setContentType(CDMessage.ContentTypeValue.JSON.toString());
                    cdMessage.setContent(message.toJson());
                    FTDEventProcessor eventHandler = FTDEventProcessor.getInstance();
                    eventHandler.processEvent(cdMessage);
                } catch (Throwable ex) {
                    logger.info(" Error whil Starting the Deployment Task " + ex.getMessage(), ex);
                    // The rejection sends FAILURE for this transaction, and
                    // processPendingDeploymentQ then removes this same request from the queue
                    // head, so later deployments are not blocked by it.
                    rejectStartDeploymentMessageFromUM(message, "Error while starting the deployment task");

                }
            } else {
                // A non-empty queue means another deployment already holds the slot, so the
                // request is refused with the not-ready text.
                rejectStartDeploymentFromUMDueToRaceCondition(message);
            }
        }    //Lock Closed
    }

    private void rejectStartDeploymentFromUMDueToRaceCondition(StartDeployment message) {
        logger.info("LinaEventHandler events are being processed, ConfigDispatcher is not in INIT state and hence not ready to Handle Deployment. Please try after sometime.");
        String rejectionLogMessage = "ConfigDispatcher is not ready to Accept Deployments" +
                ". Still in transition phase to get to Stable INIT State." +
                " Hence Rejecting this Deployment Request. Please retry deployment after some time";
        rejectStartDeploymentMessageFromUM(message, rejectionLogMessage);
    }

    @Override
    public void rejectStartDeploymentMessageFromUM(StartDeployment startDeployment, String rejectionLogMessage) {
        logger.info("Rejecting StartDeployment Message from UM and sending FAILURE deploymentStatus to UM");
        DeploymentStatus newStatus = new DeploymentStatus();
        newStatus.setTransactionId(startDeployment.getTransactionId());
        newStatus.setStatus(DeploymentStatus.Status.FAILURE);
        newStatus.setTimestamp(new Date().getTime());
        FileOperations.removeFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
        newStatus.setLog("Validation failed: " + rejectionLogMessage);
        sendMessageOnCommChannel(newStatus);
        processPendingDeploymentQ(newStatus);
    }


    /**
     * Infers message type from the protocol layer message and calls the right handler for that message type
     * @param message MessageType sent by protocol
     * @return the message router's result for routed messages, true otherwise
     */
    @SuppressWarnings({ "null", "unchecked" })
    public boolean handle(MessageType message) {

        // A handler registered in CdMessageTypes takes priority. If it fails, the failure is
        // logged and the message still counts as handled.
        CdMessageHandler cdMessageHandler =  getHandler(message.getName());
        if(null != cdMessageHandler){
            try {
                cdMessageHandler.handle(message);
            } catch (MessageHandlerException e) {
                logger.error("Exception while handling message : " + message.getName(), e);
            }
            return true;
        }

        // From here on, the message has no registered handler and is handled by its name.
        logger.error("No handlers found for message : " + message.getName());
        switch(message.getName()){

            case "StartDeployment":
                // The handle is saved before parsing, so every status for this deployment,
                // including a rejection, goes back on it. The next StartDeployment replaces it.
                messageHandleMap.put(START_DEPLOYMENT, message.getMsgHandle());
                boolean responseCode = true;
                Object resp = null;
                try {
                    // A JSON parse failure is only logged, and no status is sent for the request.
                    resp = StartDeployment.fromJson(message.getContent());
                } catch (IOException e) {
                    responseCode = false;
                    logger.error("Exception received when converting message from JSON to object", e);
                }
                if(responseCode)  {
                    conditionallyInitiateDeployment((StartDeployment) resp);
                }
                break;
            case "LinaShowCommand": {
                // The router's result becomes the return value. With no router the message is
                // dropped and true is returned.
                if(null != getMsgRouter())
                    return getMsgRouter().handle(message);
                else
                    logger.error("Message Router is null, dropping CCM message LinaShowCommand with ID " + message.getMessageId());
            }
                break;
            case "Node-Status-Request": {
                {
                    logger.info("Node Status Request Message received from UM.");
                    // The id and handle are kept so sendNodeStatusResponseMessage can address its
                    // reply to this request.
                    incomingNodeStatusMessageId = message.getMessageId();
                    messageHandleMap.put("Node-Status-Request", message.getMsgHandle());
                    if (null != getMsgRouter())
                        return getMsgRouter().handle(message);
                    else
                        logger.error("Message Router is null, dropping CCM message Node-Status-Request with ID " + message.getMessageId());
                }
            }
            break;
            case "CD-Message-Request": {
                logger.info("Recevied CD_MESSAGE_REQUEST message from CCM : " + message.getName() + ", id:" + message.getMessageId());
                // MessageRouter.incomingCDMessageId is a static field, so it holds only the latest
                // container id.
                MessageRouter.incomingCDMessageId = message.getMessageId();
                //Save the MessageHandler for later use.
                messageHandleMap.put(message.getMessageId(), message.getMsgHandle());
                CDMessageContainer cdMessageContainer = new CDMessageContainer();
                cdMessageContainer = (CDMessageContainer) JibxXMLUtility.unmarshallMessage(message.getContent(), CDMessageContainer.class);

                // process() answers each inner message. Show-command replies come back later
                // through processShowXmlResponse, so the combined reply may be sent after this
                // call returns.
                CDMessageContainerProcessor processor = new CDMessageContainerProcessor(cdMessageContainer,message.getMessageId());
                processor.process();
            }
            break;
            case "AbortDeployment": {
                logger.error("deployment is timing out");
                try {
                    // The abort is passed on as an internal AbortDeployment event, with the same
                    // CD-INTERNAL- id form as the start event, and it keeps the original JSON
                    // content. Any failure, including a parse error, is only logged.
                    AbortDeployment abortDeployment = AbortDeployment.fromJson(message.getContent());

                    CDMessage cdMessage = new CDMessage();
                    cdMessage.setName("AbortDeployment");
                    cdMessage.setMessageId("CD-INTERNAL-" + abortDeployment.getTransactionId());
                    cdMessage.setContentType(CDMessage.ContentTypeValue.JSON.toString());
                    cdMessage.setContent(message.getContent());

                    logger.info("Sending message to LinaEventProcessor...");
                    FTDEventProcessor eventProcessor = FTDEventProcessor.getInstance();
                    eventProcessor.processEvent(cdMessage);
                } catch (Throwable e) {
                    logger.error("Unable to abort policy_apply.pl due to " + e.getMessage());
                }
                break;
            }
            default:
                // Unknown names, and every named case that does not return the router's result,
                // return true.
                logger.error("Unknown message received "+ message.getName() );
        }
        return true;
    }

    /**
     * Registers this object for six message names. The result is true only if all registrations
     * succeed; each call runs even after an earlier one fails, because its result is stored before
     * the && is evaluated. Node-Cert-Event has no case in handle()'s switch, so it is handled only
     * when CdMessageTypes maps it to a handler.
     */
    public boolean registerHandler() {
        boolean ret1 = getMessageLayerCommunicationHandler().registerHandler("StartDeployment", this);
        boolean ret2 = getMessageLayerCommunicationHandler().registerHandler("LinaShowCommand", this);
        boolean ret3 = getMessageLayerCommunicationHandler().registerHandler("Node-Status-Request", this);
        boolean ret4 = getMessageLayerCommunicationHandler().registerHandler("CD-Message-Request", this);
        boolean ret5 = getMessageLayerCommunicationHandler().registerHandler("AbortDeployment", this);
        boolean ret6 = getMessageLayerCommunicationHandler().registerHandler("Node-Cert-Event", this);
        return ret1 && ret2 && ret3 && ret4 && ret5 && ret6;
    }

    /**
     * Returns the handler that CdMessageTypes maps the name to, or null when convert returns null.
     */
    public CdMessageHandler getHandler(String message ){
        CdMessageTypes messageTypes = CdMessageTypes.convert(message);
        if(messageTypes != null){
            return messageTypes.getCdMessageHandler();
        }
        return null;
    }

    /**
     * Passes the REST request to SspRestCommunicator and answers with an Ssp-Rest-Response that
     * has the same id. If reading or writing the JSON throws IOException, the original request is
     * used as the response, which still fills that inner message's slot. Always returns true.
     */
    public boolean processSspRequest(CDMessage cdMessage){
        try {

            SspRestRequestResponse sspRestReq = SspRestRequestResponse.fromJson(cdMessage.getContent());
            sspRestReq = SspRestCommunicator.getInstance().handleRequest(sspRestReq);
            CDMessage cdMsg = new CDMessage("Ssp-Rest-Response", cdMessage.getMessageId(), CDMessage.ContentTypeValue.JSON, sspRestReq.toJson(), System.currentTimeMillis());
            // The processor stored under this inner id by CDMessageContainerProcessor.process().
            // It is null when the id was already answered or was never registered.
            CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(cdMessage.getMessageId());
            if (processor != null) {
                processor.populateResponse(cdMsg);
            }
        } catch (IOException e) {
            logger.error(e);
            CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(cdMessage.getMessageId());
            if (processor != null) {
                processor.populateResponse(cdMessage);
            }
        }

        return true;
    }

    /**
     * Answers a Device-Mode-Request from the stored HA state, mapped by populateDeviceMode. If no
     * processor is registered for the id, the result is dropped.
     */
    public void processDeviceModeRequest( CDMessage cdMessage){

        logger.info("Processing DeviceMode request message");
        DeviceMode deviceMode = new DeviceMode();
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        populateDeviceMode(deviceMode,haState);
        logger.debug("Device mode is : "+ deviceMode);

        CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(cdMessage.getMessageId());
        if(processor != null){
            CDMessage cdMessageResponse = new CDMessage("DeviceMode", cdMessage.getMessageId(),
                    CDMessage.ContentTypeValue.JSON, deviceMode.toJson(), getCurrentTime());
            processor.populateResponse(cdMessageResponse);



        }


    }

    /**
     * Handles the READ, READ_CLEAR and CLEAR actions on the out-of-band change file. READ returns
     * the file content. CLEAR deletes the file. READ_CLEAR deletes it only when the requester's
     * OOB id equals the id stored in the file. Any action that deletes answers with an empty
     * response for that action. Errors go into the response's error field rather than being
     * thrown.
     */
    public void processOOBInfoRequest(CDMessage cdMessage) {
        logger.debug("Processing Out Of Band Info request message");
        //Parse the content of CD message to get the requested OOB action
        OutOfBandChangeInfo reqOOBInfo = null;
        OutOfBandChangeInfo resOOBInfo = null;
        String requestContent = cdMessage.getContent();
        // A missing request, an unparsable one, or one without an action is treated as READ.
        OutOfBandChangeInfo.OOB_ACTION oobAction = OutOfBandChangeInfo.OOB_ACTION.READ;      //Default is always READ

        // Get the OOB_ACTION. Default is READ
        try {
            if (requestContent != null) {
                reqOOBInfo = (OutOfBandChangeInfo.fromJson(requestContent));
                if (reqOOBInfo != null && reqOOBInfo.getOobAction() != null) {
                    oobAction = reqOOBInfo.getOobAction();
                }
            }
        } catch (Throwable t) {
            logger.error("OOB_ERROR: Exception thrown while processing OOB request\n" + requestContent, t);
            resOOBInfo = new OutOfBandChangeInfo();
            resOOBInfo.setOobError("Exception thrown while processing OOB request.\n" + t.toString());
        }
        logger.debug("  OOB_ACTION: " + oobAction);

        if (oobAction != null) {
            try {
                // CLEAR deletes without reading the file or comparing ids.
                boolean deleteOOBFile = (oobAction == OutOfBandChangeInfo.OOB_ACTION.CLEAR);
                if (oobAction == OutOfBandChangeInfo.OOB_ACTION.READ || oobAction == OutOfBandChangeInfo.OOB_ACTION.READ_CLEAR) {
                    if (FileOperations.doesExist(OutOfBandChangeInfo.getOobFileLoc())) {
                        String fileContent = FileOperations.readFromFile(OutOfBandChangeInfo.getOobFileLoc());
                        resOOBInfo = new OutOfBandChangeInfo(fileContent, oobAction);
                        logger.debug("  OOB_READ: \n" + resOOBInfo);
                        if (oobAction == OutOfBandChangeInfo.OOB_ACTION.READ_CLEAR) {
                            logger.debug("  OOB_READ: FMC OOB_ID: " + reqOOBInfo.getOobId());
                            logger.debug("  OOB_READ: FTD OOB_ID: " + resOOBInfo.getOobId());

                            /* Validate the request OOB_ID from FMC with response OOB_ID from FTD,
                             * if matches delete OOB file. We also do clear operation for "" to ""
                             * because this means that no OOB is there
                             */
                            if (reqOOBInfo.getOobId() != null && resOOBInfo.getOobId() != null && reqOOBInfo.getOobId().equals(resOOBInfo.getOobId())) {
                                deleteOOBFile = true;
                                logger.debug("  OOB_READ_CLEAR: OOB file will be deleted.");
                            }
                        }
                    } else {
                        logger.debug("  OOB_READ: OOB file doesn't exist!");
                        // No file means nothing is pending, so the response carries only the
                        // action.
                        resOOBInfo = new OutOfBandChangeInfo(oobAction);
                    }
                }
                if (deleteOOBFile) {
                    if (FileOperations.doesExist(OutOfBandChangeInfo.getOobFileLoc())) {
                        File oobFile = new File(OutOfBandChangeInfo.getOobFileLoc());
                        boolean deleted = Files.deleteIfExists(oobFile.toPath());
                        logger.debug("  OOB_CLEAR: OOB file deleted? " + deleted);
                    } else {
                        logger.debug("  OOB_CLEAR: OOB file doesn't exist!");
                    }
                    // After a delete the response is reset to an empty one, so READ_CLEAR with
                    // matching ids does not send back the content it has just removed.
                    resOOBInfo = new OutOfBandChangeInfo(oobAction);
                }
            } catch (Throwable t) {
                resOOBInfo = new OutOfBandChangeInfo(oobAction);
                resOOBInfo.setOobError("OOB_ERROR: Exception thrown acting on OOB request.\n" + t.toString());
            }
        }

        CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(cdMessage.getMessageId());
        if(processor != null) {
            // Only an action other than READ, READ_CLEAR or CLEAR leaves resOOBInfo null here, and
            // in that case the request itself is sent back.
            if (resOOBInfo == null) {
                resOOBInfo = reqOOBInfo;
            }
            CDMessage cdMessageResponse = new CDMessage("OOB_INFO_RESPONSE", cdMessage.getMessageId(),
                    CDMessage.ContentTypeValue.JSON, resOOBInfo.toJson(), getCurrentTime());
            processor.populateResponse(cdMessageResponse);
        }
    }


    /**
     * Checks a Cluster-Node-Details-Request before routing it. Empty content answers FAILED with
     * errorCode002, a standalone device answers errorCode003, and a missing router answers
     * errorCode005. Otherwise the request goes to the router.
     */
    public void processClusterNodeDetailsRequest( CDMessage cdMessage){

        logger.info("Processing ClusterNodeDetails request message");

        if(null == cdMessage.getContent() || cdMessage.getContent().equals("")) {
            logger.info("Messaage is null, So dropping CD message");
            // The failure reply uses incomingClusterNodeDetailsMessageId, which the container
            // processor sets to this message's id just before calling here.
            createAndSendClusterNodeDetailsResponseMessage(ClusterNodeDetails.ClusterNodeDetailsStatus.FAILED, "errorCode002");
        }
        else {
            if (isCDStandAlone()) {
                logger.info("CD is in STANDALONE, So dropping CD message : " + cdMessage.getMessageId());
                createAndSendClusterNodeDetailsResponseMessage(ClusterNodeDetails.ClusterNodeDetailsStatus.FAILED, "errorCode003");
            } else if (null == getMsgRouter()) {
                logger.info("Message Router is null, So dropping CD message with ID " + cdMessage.getMessageId());
                createAndSendClusterNodeDetailsResponseMessage(ClusterNodeDetails.ClusterNodeDetailsStatus.FAILED, "errorCode005");
            } else {
                sendMeesageToMessageRouter(cdMessage);
            }
        }
    }

    /**
     * Uses the same checks and error codes as processClusterNodeDetailsRequest, but answers with a
     * ConfigureManagerDetails reply.
     */
    public void processConfigureManagerDetailsRequest( CDMessage cdMessage){

        logger.info("Processing ConfigureManagerDetails request message");
        if(null == cdMessage.getContent() || cdMessage.getContent().equals("")) {
            logger.info("Messaage is null, So dropping CD message");
            createAndSendConfigureManagerDetailsResponseMessage(ConfigureManagerDetails.ConfigureManagerDetailsStatus.FAILED, "errorCode002");
        }
        else {
            if (isCDStandAlone()) {
                logger.info("CD is in STANDALONE, So dropping CD message : " + cdMessage.getMessageId());
                createAndSendConfigureManagerDetailsResponseMessage(ConfigureManagerDetails.ConfigureManagerDetailsStatus.FAILED, "errorCode003");
            } else if (null == getMsgRouter()) {
                logger.info("Message Router is null, So dropping CD message with ID " + cdMessage.getMessageId());
                createAndSendConfigureManagerDetailsResponseMessage(ConfigureManagerDetails.ConfigureManagerDetailsStatus.FAILED, "errorCode005");
            } else {
                sendMeesageToMessageRouter(cdMessage);
            }
        }
    }

    private long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Uses the router without a null check. The detail handlers test getMsgRouter() before calling
     * it.
     */
    public boolean sendMeesageToMessageRouter(MessageType message){
        return getMsgRouter().handle(message);
    }



    /**
     * Standalone here means HelperUtils reports the standalone bootstrap state; the runtime
     * deployment mode is not consulted.
     */
    public boolean isCDStandAlone(){
        return HelperUtils.isStandaloneDeviceBootStrapStateSet();
    }

    /**
     * True for the plain INIT state and the four role-specific init states. False for any other
     * state, or when no CD state is stored.
     */
    public boolean isCDIsInInitState() {
        CdState cdState = StateStore.getStateStoreInstance().loadCdState();
        if(cdState != null){
            EnumeratedStates state = cdState.getCdstate();
            if (state == EnumeratedStates.INIT ||
                    state == EnumeratedStates.ACTIVE_INIT_STATE ||
                    state == EnumeratedStates.CLUSTER_MASTER_INIT_STATE ||
                    state == EnumeratedStates.STANDBY_INIT_STATE ||
                    state == EnumeratedStates.CLUSTER_SLAVE_INIT_STATE){
                return true;
            }
        }
        return false;
    }


    /**
     * Builds a reply with the given status and an empty node list; the reason text is looked up by
     * error code in ClusterNodeDetails.mapOfErrorCodesAndErrorReasons. It is delivered to the
     * processor registered for the last recorded request id, and nothing is sent if that id has no
     * processor any more.
     */
    public void createAndSendClusterNodeDetailsResponseMessage(ClusterNodeDetails.ClusterNodeDetailsStatus status, String errorCode){

        logger.info("Creating and sending ClusterNodeDetails Response Message to CCM");
        List<ClusterNodeInfo> nodeDetailsInfoList = new ArrayList<ClusterNodeInfo>();
        ClusterNodeDetails clusterNodeDetails = new ClusterNodeDetails(status, errorCode, ClusterNodeDetails.mapOfErrorCodesAndErrorReasons.get(errorCode), nodeDetailsInfoList, getCurrentTime());
        logger.debug("ClusterNodeDetails is : "+ clusterNodeDetails.toString());
        CDMessage cdMessageResponse = new CDMessage("Cluster-Node-Details-Response", incomingClusterNodeDetailsMessageId, CDMessage.ContentTypeValue.JSON, clusterNodeDetails.toJson(), getCurrentTime());

        CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(incomingClusterNodeDetailsMessageId);
        if(processor != null){
            processor.populateResponse(cdMessageResponse);
        }
    }

    /**
     * Works like createAndSendClusterNodeDetailsResponseMessage, but uses the manager-details id,
     * reason map and reply name.
     */
    public void createAndSendConfigureManagerDetailsResponseMessage(ConfigureManagerDetails.ConfigureManagerDetailsStatus status, String errorCode){

        logger.info("Creating and sending ConfigureManagerDetails Response Message to CCM");
        List<ConfigureManagerInfo> managerDetailsInfoList = new ArrayList<ConfigureManagerInfo>();
        ConfigureManagerDetails configureManagerDetails = new ConfigureManagerDetails(status, errorCode, ConfigureManagerDetails.mapOfErrorCodesAndErrorReasons.get(errorCode), managerDetailsInfoList, getCurrentTime());
        CDMessage cdMessageResponse = new CDMessage("Configure-Manager-Details-Response", incomingConfigureManagerDetailsMessageId, CDMessage.ContentTypeValue.JSON, configureManagerDetails.toJson(), getCurrentTime());

        CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(incomingConfigureManagerDetailsMessageId);
        if(processor != null){
            processor.populateResponse(cdMessageResponse);
        }
    }

    @Override
    public boolean sendResponseToUM(MessageType message){
        return getMessageLayerCommunicationHandler().sendMsg(message);

    }

    /**
     * Maps the stored bootstrap state to the reported mode: STANDALONE to STANDALONE, PAIRED to
     * HA, CLUSTER_PAIRED to CLUSTER, and PAIRING or UNPAIRING to BOOTSTRAP_IN_PROGRESS. A missing
     * HA state or bootstrap state gives ERROR, and a missing HA state returns before the timestamp
     * is set. Any other bootstrap value leaves the device mode unset.
     */
    public DeviceMode populateDeviceMode(DeviceMode deviceMode, HaState haState) {
        logger.info("Populating the DeviceMode object");

        if(haState == null){
            deviceMode.setPairName("");
            deviceMode.setNodeRole("");
            deviceMode.setDeviceMode(DeviceMode.DeviceModeValue.ERROR);
            return deviceMode;
        }

        deviceMode.setTimestamp(System.currentTimeMillis());
        deviceMode.setPairName(haState.getPairName()!=null?haState.getPairName():"");
        // The node role is the name of the HaNodeState that matches the stored FSM state's status
        // value, or empty when no FSM state is stored.
        deviceMode.setNodeRole(haState.getLinaFsmState()!=null?HaNodeState.getHaNodeStateEnumFromState(haState.getLinaFsmState().getStatusValue()).name():"");

        if (haState.getHaBootstrapState() == null) {
            deviceMode.setDeviceMode(DeviceMode.DeviceModeValue.ERROR);
            return deviceMode;
        }

        if (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.STANDALONE)
            deviceMode.setDeviceMode(DeviceMode.DeviceModeValue.STANDALONE);
        else if (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRED)
            deviceMode.setDeviceMode(DeviceMode.DeviceModeValue.HA);
        else if (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED)
            deviceMode.setDeviceMode(DeviceMode.DeviceModeValue.CLUSTER);
        else if ((haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING) ||
                 (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.UNPAIRING))
            deviceMode.setDeviceMode(DeviceMode.DeviceModeValue.BOOTSTRAP_IN_PROGRESS);

        return deviceMode;
    }

    @Override
    public boolean connectToModule() {
        // The connect result is stored in the inherited connected field and also returned.
        connected = getMessageLayerCommunicationHandler().connect();
        return connected;
    }

    @Override
    public boolean sendDeploymentStatusUpdate(DeploymentStatusUpdate deploymentStatusUpdateMessage) {
        // Each update gets a fresh random integer as its message id. No reply handle is set,
        // unlike sendMessageOnCommChannel.
        MessageType outgoingMessage = frameOutGoingMessage("DeploymentStatusUpdate", String.valueOf(ThreadLocalRandom.current().nextInt()), deploymentStatusUpdateMessage.toJson());
        outgoingMessage.setTimestamp(System.currentTimeMillis());
        return getMessageLayerCommunicationHandler().sendMsg(outgoingMessage);
    }

    @Override
    public boolean sendDeploymentStatus(DeploymentStatus deploymentStatusMessage) {
        boolean result = sendMessageOnCommChannel(deploymentStatusMessage);
        if(deploymentStatusMessage.getStatus() == DeploymentStatus.Status.SUCCESS){
            String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();
            if (deploymentType != null &&
                    (!EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT.name().equals(deploymentType) &&
                     !EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY.name().equals(deploymentType))
            ) {
                    StateStore.getStateStoreInstance().saveCurrentToLastDeploy();
                    FileOperations.move(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME, Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);
            } else {
                    FileOperations.removeFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
            }
        }
        processPendingDeploymentQ(deploymentStatusMessage);
        getMsgRouter().processTimeouts(deploymentStatusMessage);
        return result;
    }

    @Override
    public boolean sendDeploymentStatus(DeploymentStatus deploymentStatusMessage, DeploymentContext context) {
        EnumeratedDeploymentTypes deploymentType = null;
        if(context != null) {
            deploymentType = context.getDeploymentType();
            if(deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
                // FAILED_PHASE holds the class name of the phase that failed. Only the two
                // finalize phases are matched, so a failure in any other phase stays FAILURE.
                Object failedPhase = context.get("FAILED_PHASE");
                // A failure in a finalize phase of a NORMAL deployment is reported as SUCCESS.
                if("com.cisco.ngfw.cd.phases.ActiveFinalize".equals(failedPhase) || "com.cisco.ngfw.cd.phases.Finalize".equals(failedPhase)) {
                    deploymentStatusMessage.setStatus(DeploymentStatus.Status.SUCCESS);
                }
            }
        }
        // Sent after the status override, so the receiver sees the adjusted status, and before any
        // archive handling below.
        boolean result = sendMessageOnCommChannel(deploymentStatusMessage);
        if (null == context) {
            logger.debug("DeploymentContext is null");
            processPendingDeploymentQ(deploymentStatusMessage);
            return result;
        }
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.MANUAL_ROLLBACK) {
            StateStore.getStateStoreInstance().savePolicyRollbackStatus(
                    Constants.POLICY_ROLLBACK_STATUS_FILE,
                    DeploymentHelper.formRollbackDeploymentStatus(context, deploymentStatusMessage));
        }

        // On SUCCESS this matches the single-argument version, except that MANUAL_ROLLBACK also
        // only deletes the archive.
        if (deploymentStatusMessage.getStatus() == DeploymentStatus.Status.SUCCESS) {
            if (deploymentType != null
                    && deploymentType != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
                    && deploymentType != EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY
                    && deploymentType != EnumeratedDeploymentTypes.MANUAL_ROLLBACK) {
                StateStore.getStateStoreInstance().saveCurrentToLastDeploy();
                FileOperations.move(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME, Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);
            } else {
                logger.debug("DeploymentType is null");
                FileOperations.removeFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
            }
        } else if (deploymentStatusMessage.getStatus() == DeploymentStatus.Status.FAILURE) {
            // On FAILURE, when the context records IS_ROLLBACK_REQUIRED and LinaHelper reports no
            // rollback is needed, the archive is copied, not moved, to the success name.
            // processPendingDeploymentQ below may still move the original to the failed archive
            // name.
            if(deploymentType != null
                    && deploymentType != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
                    && deploymentType != EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY
                    && deploymentType != EnumeratedDeploymentTypes.MANUAL_ROLLBACK
                    && null != context.get("IS_ROLLBACK_REQUIRED") && !LinaHelper.isRollbackRequired(context)) {
                //AppConfig applied successfully but LinaApply failed and rollback not required,
                //hence save the archive as the successful one.
                logger.info("Copying " + Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME + " to " + Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME + " on successful AppConf Apply but unsuccessful LinaApply");
                FileOperations.copy(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME, Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);
            }
        }

        // Queue cleanup and router timeouts run for every status once a context is given.
        processPendingDeploymentQ(deploymentStatusMessage);
        getMsgRouter().processTimeouts(deploymentStatusMessage, context);
        return result;
    }

    @Override
    public boolean sendFailedDeploymentStatus(DeploymentStatus deploymentStatusMessage) {
        boolean result = sendMessageOnCommChannel(deploymentStatusMessage);
         processPendingDeploymentQ(deploymentStatusMessage);
        return result;
    }

    /**
     * Removes the queue head when this status ends its deployment, meaning the same transaction id
     * and a SUCCESS or FAILURE status. For example, with 42 at the head, INPROGRESS for 42 keeps
     * it, FAILURE for 43 keeps it, and FAILURE for 42 removes it. On that FAILURE the pending
     * archive becomes the failed archive if the request is archivable, and is deleted otherwise.
     */
    private void processPendingDeploymentQ(DeploymentStatus prevDeploymentStatus) {
        StartDeployment startDeployment = getFirstFromStartDeploymentMessageQ();
        if(startDeployment == null) {
            logger.info("processPendingDeploymentQ: deployment object is null");
            return;
        }
        if(prevDeploymentStatus.getTransactionId() == startDeployment.getTransactionId() &&
                (prevDeploymentStatus.getStatus() == DeploymentStatus.Status.SUCCESS ||
                prevDeploymentStatus.getStatus() == DeploymentStatus.Status.FAILURE)) {
            logger.info("Clearing deployment Q");
            removeFirstFromStartDeploymentMessageQ();
            if(prevDeploymentStatus.getStatus() == DeploymentStatus.Status.FAILURE) {
                /* Keep the archive that could not be applied as the failed archive, if archivable */
                if(startDeployment.isArchivable()) {
                    FileOperations.move(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME, Constants.DEPLOY_PREFIX + Constants.FAILED_ARCHIVE_NAME);
                }
                else {
                    FileOperations.removeFile(Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
                }
            }
        }
    }

    /**
     * Wraps the status as a DeploymentStatus message on the handle saved from the last
     * StartDeployment. No message id or addresses are set.
     */
    public boolean sendMessageOnCommChannel(DeploymentStatus deploymentStatusMessage){
        MessageType outgoingMessage = new MessageType();
        outgoingMessage.setContent(deploymentStatusMessage.toJson());
        outgoingMessage.setName(DeploymentStatus.class.getSimpleName());
        outgoingMessage.setMsgHandle(messageHandleMap.get(START_DEPLOYMENT));
        return getMessageLayerCommunicationHandler().sendMsg(outgoingMessage);
    }

    @Override
    public boolean sendNodeStateEventMessage(ClusteringMessage clusteringMessage, boolean doesCDNeedsToWriteNodeStatusEventsForHealthModule) {

        String eventMessageId = "event-message";
        NodeStatus nodeStatus = frameNodeStatus(clusteringMessage);
        if (doesCDNeedsToWriteNodeStatusEventsForHealthModule)
            writeHealthEventsToFile(nodeStatus);
        //Increment the count of each outgoing Node State event message to UM
        outgoingNodeStateEventMsgCount.incrementAndGet();
        return getMsgRouter().handle(frameOutGoingMessage("NodeStatus", eventMessageId, nodeStatus.toJson()));
    }

    @Override
    public void writeHealthEventsToFile(NodeStatus nodeStatus) {
        //Check if the nodeStatus is not synchronize event, only then write to file
        if (!(nodeStatus.getState() == NodeStatus.State.CLUSTER_STATE_SLAVE_APPSYNC ||
                nodeStatus.getState() == NodeStatus.State.CLUSTER_STATE_SLAVE_CONFIG)) {
            logger.debug("Writing Cluster Health Event :" + nodeStatus.getState() + " to file :" + Constants.CLUSTER_HEALTH_EVENT_FILE);
            FileOperations.appendToFile(Constants.CLUSTER_HEALTH_EVENT_FILE, nodeStatus.toJson(), 5000000L);
        }
    }

    @Override
    public boolean sendNodeStateEventMessage(int nodeState, int nodeId) {
        return sendNodeStateEventMessage(frameClusteringMessage(nodeState, nodeId), true);
    }

    @Override
    public boolean sendNodeStateEventMessage() {
        logger.info("Sending NodeState Event Message to CCM");
        int nodeState = DeploymentInfo.getDeploymentInfo().getHaNodeState().getStatusValue();
        int nodeId = DeploymentInfo.getDeploymentInfo().getNodeId();
        return sendNodeStateEventMessage(frameClusteringMessage(nodeState, nodeId), false);
    }

    public ClusteringMessage frameClusteringMessage(int nodeState, int nodeId) {
        logger.trace("Framing Clustering Message : NodeState:" + nodeState + " nodeId:" + nodeId);
        // Only the node id and state are set; the event reason stays unset.
        ClusteringMessage message = new ClusteringMessage();
        message.setNodeId(nodeId);
        message.setState(nodeState);
        return message;
    }

    /**
     * Builds the identity part from stored state, copies the event reason (null when there is
     * none), and maps the numeric state through setStateInfoOfNodeStatus.
     */
    public NodeStatus frameNodeStatus(ClusteringMessage clusteringMessage) {
        int nodeId = clusteringMessage.getNodeId();
        int state = clusteringMessage.getState();
        String reason = clusteringMessage.getEventReason();

        NodeStatus nodeStatus = frameNodeStatusBasicInfo(nodeId);
        if (reason != null) {
            nodeStatus.setEventReason(reason);
        } else {
            nodeStatus.setEventReason(null);
        }
        return setStateInfoOfNodeStatus(state, nodeStatus);
    }

    @Override
    public NodeStatus frameNodeStatusBasicInfo(int nodeId) {
        String clusterName = null;
        String nodeName = null;
        NodeStatus nodeStatus = null;
        String nodeSerialNumber = null;
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        logger.info("frameNodeStatusBasicInfo  nodeId [" + nodeId + "]");

        // Needs a stored HA state with a runtime mode. The mode is converted by its name.
        EnumeratedDeploymentModes deploymentMode = EnumeratedDeploymentModes.valueOf(haState.getRuntimeCdMode().name());
        if (deploymentMode.equals(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE)) {
            nodeName = HaState.HA_NODE_ROLE.STANDALONE.name();
            clusterName = haState.getPairName();
            nodeSerialNumber = haState.getSerialNumber();
            nodeStatus = new NodeStatus(nodeId, nodeName, clusterName, nodeSerialNumber);

        } else {
            NodeDetails nodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(nodeId);

            if (nodeDetails != null) {
                nodeSerialNumber = nodeDetails.getNodeSerialNum();
                nodeName = nodeDetails.getNodeName();
                clusterName = nodeDetails.getClusterName();
                nodeStatus = new NodeStatus(nodeId, nodeName, clusterName, nodeSerialNumber);

            } else {
                logger.error("Failed to fetch nodeDetails for nodeId = " + nodeId);
                nodeStatus = new NodeStatus();
                nodeStatus.setNodeId(nodeId);
            }
        }

        nodeStatus.setLinaInterfaceJsonContent(HelperUtils.getLinaInterfaceChangesJsonContent());
        nodeStatus.setLinaInterfaceChangeChecksum(HelperUtils.getLinaInterfaceChangesChecksum());
        return nodeStatus;
    }

    public NodeStatus setStateInfoOfNodeStatus(int state, NodeStatus nodeStatus) {
        // Maps the node state value received from Lina to the NodeStatus state
        switch (state) {
            case 0x01:
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_MASTER);
                break;
            case 0x02:
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_DISABLED);
                break;
            case 0x03:
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_SLAVE);
                break;
            case 0x04:
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_SLAVE_APPSYNC);
                break;
            case 0x05:
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_SLAVE_CONFIG);
                break;
            case 0x06:
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED);
                break;
            case 0x07:
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_GENERAL_FAILURE);
                break;
            case 0xFF:
                //state  = INVALID
                //We should still be able to handle the state.
                nodeStatus.setState(NodeStatus.State.CLUSTER_STATE_DISABLED);
                break;
            case 0x00:
            default:
                logger.error("Unknown state received from Lina as a part of CLUSTER_NODE_STATE_EVENT");
                break;
        }
        return nodeStatus;
    }

    /**
     * Builds a message addressed to client id 3 from client id 1, with no reply handle. Callers
     * that answer a request set the handle themselves.
     */
    public MessageType frameOutGoingMessage(String name, String messageId, String content) {
        MessageType outboundMessage = new MessageType();
        AddressType toAddr = new AddressType();
        toAddr.setClientId(3);
        outboundMessage.setTo(toAddr);
        AddressType fromAddr = new AddressType();
        fromAddr.setClientId(1);
        outboundMessage.setFrom(fromAddr);
        outboundMessage.setName(name);
        outboundMessage.setMessageId(messageId);
        outboundMessage.setContent(content);

        return outboundMessage;

    }

    @Override
    public boolean sendNodeStatusResponseMessage() {
        logger.info("Sending NodeStatus Response Message to CCM");
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        int nodeState = haState.getLinaFsmState().getStatusValue();
        int nodeId = haState.getNodeId();
        logger.info("Reading HaState file to update NodeStatus Response - nodeState=" + nodeState + ", nodeId=" + nodeId);
        NodeStatus nodeStatus = frameNodeStatus(frameClusteringMessage(nodeState, nodeId));
        MessageType outgoingMessage = frameOutGoingMessage("NodeStatus", incomingNodeStatusMessageId, nodeStatus.toJson());
        outgoingMessage.setMsgHandle(messageHandleMap.get("Node-Status-Request"));
        return getMessageLayerCommunicationHandler().sendMsg(outgoingMessage);
    }

    /**
     * Called while a deployment is running. If the queue is empty, the new request is rejected
     * outright. Otherwise a repeat of the running transaction is answered INPROGRESS and a
     * different transaction is answered FAILURE. In both cases an INPROGRESS status for the
     * running transaction follows. Neither status removes the queue head, because a FAILURE for
     * another id and an INPROGRESS never meet processPendingDeploymentQ's removal rule.
     */
    private void handleOutOfOrderStartDeploymentMessage(StartDeployment startDeployment) {
        StartDeployment currentDeployment = getFirstFromStartDeploymentMessageQ();

        if(currentDeployment == null) {
            logger.info("Another deployment is already running, but corresponding transaction is not found in queue. Hence, rejecting the new deployment");
            String rejectionLogMessage = "Received a Start Deployment message with id :" +
                    startDeployment.getTransactionId() + ", since another deployment is already in progress, rejecting the deployment request." +
                    " Please retry deployment after some time";
            rejectStartDeploymentMessageFromUM(startDeployment, rejectionLogMessage);
            return;
        }

        String deploymentStatusLog = "Received a Start Deployment message with id :" +
                startDeployment.getTransactionId() + ", since there is a deployment already going on with id :" +
                currentDeployment.getTransactionId() + " ignoring this one.";
        logger.info(deploymentStatusLog);
        DeploymentStatus newStatus = new DeploymentStatus();
        newStatus.setTransactionId(startDeployment.getTransactionId());
        if (startDeployment.getTransactionId() != currentDeployment.getTransactionId()) {
            newStatus.setStatus(DeploymentStatus.Status.FAILURE);
            newStatus.setLog(deploymentStatusLog);
        } else {
            newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
        }
        newStatus.setTimestamp(new Date().getTime());
        // Goes through sendDeploymentStatus, so the router's processTimeouts sees this status as
        // well.
        sendDeploymentStatus(newStatus);
        //Restart the timer for the pending deployment as well.
        DeploymentStatus previousTransactionStatus = new DeploymentStatus();
        previousTransactionStatus.setTransactionId(currentDeployment.getTransactionId());
        previousTransactionStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
        previousTransactionStatus.setTimestamp(new Date().getTime());
        sendDeploymentStatus(previousTransactionStatus);
    }

    @Override
    public boolean isDeploymentOngoing() {
        // Takes the global clustering lock and then this object's lock before it reads the queue
        // size.
        synchronized (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getLockObject()) {
            synchronized (this) {
                return startDeploymentMsgQ.size() > 0;
            }
        }
    }

    /**
     * Adds at the tail. initiateDeployment calls it while already holding the global lock.
     */
    public synchronized void addStartDeploymentMessageToQ(StartDeployment message) {
        synchronized (ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getLockObject()) {
            startDeploymentMsgQ.add(message);
        }
    }

    /**
     * Looks at the head without removing it, and returns null when the queue is empty.
     */
    private synchronized StartDeployment getFirstFromStartDeploymentMessageQ(){
        if(startDeploymentMsgQ.isEmpty()) return null;
        return startDeploymentMsgQ.getFirst();
    }

    /**
     * ArrayDeque.removeFirst throws on an empty queue. processPendingDeploymentQ calls this only
     * after getFirstFromStartDeploymentMessageQ has returned a non-null head.
     */
    private synchronized StartDeployment removeFirstFromStartDeploymentMessageQ() {
        return startDeploymentMsgQ.removeFirst();
    }

    @Override
    public MessageRouter getMsgRouter() {
        return msgRouter;
    }

    public void setMsgRouter(MessageRouter msgRouter) {
        this.msgRouter = msgRouter;
    }

    public Deque<StartDeployment> getStartDeploymentMsgQ() {
        // Returns the live queue. A queue set through setStartDeploymentMsgQ then becomes the
        // record of the running deployment.
        return startDeploymentMsgQ;
    }

    public void setStartDeploymentMsgQ(Deque<StartDeployment> startDeploymentMsgQ) {
        this.startDeploymentMsgQ = startDeploymentMsgQ;
    }

    public int getOutgoingNodeStateEventMsgCount() {
        return outgoingNodeStateEventMsgCount.get();
    }

    @Override
    public boolean canCDInitiateDeployment() {
        // True exactly when no deployment is queued.
        return !isDeploymentOngoing();
    }

    @Override
    public void processShowXmlResponse(MessageType showXmlResponse) {
        // Delivers a show-command reply to the container processor waiting on that message id. The
        // id is first removed from the router's pending show map, and the XML content is passed on
        // unchanged.
        CDMessage cdMsg = new CDMessage("LinaShowResponse", showXmlResponse.getMessageId(), CDMessage.ContentTypeValue.XML, showXmlResponse.getContent(),System.currentTimeMillis());
        getMsgRouter().getLinaShowMap().remove(showXmlResponse.getMessageId());
        CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(showXmlResponse.getMessageId());

        if (processor != null) {
            processor.populateResponse(cdMsg);
        }

    }


    @Override
    public boolean sendFileTransferMessage(FileTransferMessage fileTransferMessage) {
        MessageType message = frameOutGoingMessage(
                "FILE-TRANSFER-MESSAGE",                String.valueOf(ThreadLocalRandom.current().nextInt()),
                fileTransferMessage.toJson()
        );
        logger.debug(String.format("sending file transfer message %s ", fileTransferMessage.toJson()));
        return getMessageLayerCommunicationHandler().sendMsg(message);
    }

    @Override
    public boolean sendCDInitializationStatusMessage(CDInitializationStatus cdInitializationStatus) {
        MessageType message = frameOutGoingMessage(
                "CD_INITIALIZATION_STATUS_MESSAGE",                String.valueOf(ThreadLocalRandom.current().nextInt()),
                cdInitializationStatus.toJson()
        );
        logger.debug(String.format("sending cdInitializationStatus message %s ", cdInitializationStatus.toJson()));
        return getMessageLayerCommunicationHandler().sendMsg(message);
    }

    /**
     * Collects the replies to the inner messages of one CD-Message-Request container and sends a
     * single CD-Message-Response once every inner id has a reply. Replies may come straight from
     * the handlers during process() or later from the router, so completion is checked under the
     * processor's lock on each reply.
     */
    class CDMessageContainerProcessor {
        private CDMessageContainer container;
        private String containerId;
        /**
         * Expected reply count. It is set to the container size before any inner message is
         * dispatched.
         */
        private AtomicInteger noOfMessages = new AtomicInteger(0);
        /**
         * Replies keyed by inner message id. A second reply for the same id replaces the first and
         * does not count twice.
         */
        private Map<String, CDMessage> responseMap = new HashMap<String, CDMessage>();
        /**
         * Inner message ids in container order. The combined reply lists its responses in this
         * order.
         */
        private Set<String> requestIdSet = new LinkedHashSet<String>();
        public CDMessageContainerProcessor(CDMessageContainer container , String requestId) {
            this.container = container;
            this.containerId = requestId;
        }

        private synchronized boolean isResponseComplete(){
            logger.debug(String.format("responses received : [%d] total expected : [%d]", responseMap.size(),noOfMessages.get() ));
            // For example, a container of three inner messages is complete once three distinct ids
            // have replies.
            if(responseMap.size() == noOfMessages.get()){
                logger.debug("All responses received for CDMessageContainer " + containerId);
                return true;
            }
            return false;
        }

        public void process(){
            // When the container or its id is null, the method only logs.
            if(container != null && containerId != null) {
                List<CDMessage> messageList = container.getCdMessageList();
                noOfMessages.set(container.getCdMessageList().size());
                // Every inner id is registered before any is dispatched, because a handler may
                // answer at once and populateResponse ignores ids that are not yet in
                // requestIdSet.
                for ( CDMessage message: messageList){
                    messageHandleMap.put(message.getMessageId(), this);
                    requestIdSet.add(message.getMessageId());
                }

                for(CDMessage message : messageList){

                    String messageName = message.getName();
                    logger.debug(String.format("Received CDMessage name:[ %s], id:[%s] , content: [ %s ]",  message.getName(), message.getMessageId(), message.getContent()));
                    switch (messageName) {
                        case "Device-Mode-Request": {
                            processDeviceModeRequest(message);
                        }
                        break;
                        case "Cluster-Node-Details-Request": {
                            // The static id must be set before the call, because a failure reply
                            // is addressed with it.
                            incomingClusterNodeDetailsMessageId = message.getMessageId();
                            processClusterNodeDetailsRequest(message);
                        }
                        break;
                        case "Configure-Manager-Details-Request": {
                            incomingConfigureManagerDetailsMessageId = message.getMessageId();
                            processConfigureManagerDetailsRequest(message);
                        }
                        break;
                        case "Ssp-Rest-Request": {
                            processSspRequest(message);
                        }
                        break;
                        case "LinaShowCommand": {

                            logger.debug("Lina show command as part of CDMessage" + message.getContent());
                            if(null != getMsgRouter()){
                                // The embedded show command is unmarshalled and given the inner
                                // message id, so processShowXmlResponse can find this processor by
                                // that id when the reply arrives.
                                MessageType msg = (MessageType) JibxXMLUtility.unmarshallMessage(message.getContent(), MessageType.class);
                                msg.setMessageId(message.getMessageId());
                                getMsgRouter().getLinaShowMap().put(msg.getMessageId(), msg);
                                getMsgRouter().handle(msg);
                            }
                        }

                        break;

                        case "OOB_INFO_REQUEST": {
                            processOOBInfoRequest(message);
                        }
                        break;
                        case "MANAGEMENT_INTERFACE_DISCOVERY" : {
                            getManagementInterfaceData(message);
                        }
                        break;
                        default: {
                            logger.error(String.format("Unknown CD message received %s, populating request as response", messageName));
                            // An unknown inner message is answered with the request itself, so its
                            // slot is still filled.
                            populateResponse(message);
                        }
                    }
                }
            }
            else {
                logger.error("invalid input in CD Message");
            }
        }

        private void getManagementInterfaceData(CDMessage cdMessage) {
           /*
            * Calls SF::NetworkConf::NetworkSettings::getManagementIPDetails() and responds with
            *   {"exitValue":0, "outputJson":<parsed JSON output of the call>} on success, or
            *   {"exitValue":<non-zero>, "outputJson":<error output as a String>} on failure.
            */
            LinuxSystemCommand.CommandResult perl_response = perlCall.systemCmdWithOutput(HelperUtils.getSystemCommandPrefix() + _GET_NETWORK_DETAILS_COMMAND);
            JsonObject perlCallJsonResponse = new JsonObject();
            perlCallJsonResponse.addProperty("exitValue", perl_response.exitValue);
            if (perl_response.exitValue == 0) {
                JsonParser parser = new JsonParser();
                perlCallJsonResponse.add("outputJson", parser.parse(perl_response.outputStr));
            } else {
                perlCallJsonResponse.addProperty("outputJson", perl_response.outputStr);
            }
            logger.error("Perl call SF::NetworkConf::NetworkSettings::getManagementIPDetails() Response is " + perlCallJsonResponse);
            // Like the other handlers, the reply goes through the processor registered for the
            // inner id rather than straight to this processor.
            CDMessageContainerProcessor processor = (CDMessageContainerProcessor) messageHandleMap.get(cdMessage.getMessageId());
            if(processor != null) {
                CDMessage cdMessageResponse = new CDMessage("ManagementInterfaceDiscoveryResponse", cdMessage.getMessageId(),
                        CDMessage.ContentTypeValue.JSON, perlCallJsonResponse.toString(), getCurrentTime());
                processor.populateResponse(cdMessageResponse);
            }
        }

        private void populateResponse(CDMessage response){
            logger.debug(String.format("Received CDMessage response name:[ %s]  , id: [%s]", response.getName(), response.getMessageId()));
            // Replies for ids this container did not send are ignored.
            if(requestIdSet.contains(response.getMessageId())){
                synchronized (this){
                    this.responseMap.put(response.getMessageId(),response);
                    // Each accepted reply removes its id from messageHandleMap, so later lookups
                    // for that id by the handlers find no processor.
                    messageHandleMap.remove(response.getMessageId());
                    String name = response.getName();
                    if(isResponseComplete()){
                        CDMessageContainer responseContainer = new CDMessageContainer();
                        List<CDMessage> responseList = new ArrayList<CDMessage>();
                        responseContainer.setCdMessageList(responseList);

                        for(String requestId: requestIdSet ) {
                            CDMessage message = responseMap.get(requestId);
                            responseList.add(message);
                        }
                        responseContainer.setTimeStamp(System.currentTimeMillis());
                        MessageType cdMessageContainerResponse = frameOutGoingMessage("CD-Message-Response",containerId,
                                JibxXMLUtility.marshallMessage(responseContainer));
                        // The combined reply goes out under the container's id with the handle
                        // that handle() stored under that id, and that handle entry is then
                        // removed.
                        cdMessageContainerResponse.setMsgHandle(messageHandleMap.get(containerId));
                        messageHandleMap.remove(containerId);
                        logger.debug(String.format("sending message with id:[%s]  to CCM", containerId));

                        sendResponseToUM(cdMessageContainerResponse);
                    }

                }
            }
        }
    }

}
