package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.EndPointMapper;
import com.cisco.ngfw.configdispatcher.actions.functionParameterWrappers.ConnectToExternalModulesOutput;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * cd states that represent the initialization state set actions
 * - these could also be for HA cluster.
 */
public class ColdStateActions extends CommunicatorAwareAction implements Action, Action1<HashMapStringWrapper> {
    private static Logger logger = Logger.getLogger(ColdStateActions.class);

    /**
     * Pause in milliseconds before a retried initialization; only applies when doIt gets a
     * non-null errorDict.
     */
    private long sleepTime = 1000;

    private boolean registeredWithLina = false;

    private boolean isLinaConfigApplyState = false;

    private FsmTrigger deploymentModeTrigger;

    public ColdStateActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    /**
     * Connects to the deployment manager, snort/appAgent and lina, then asks lina for the deployment mode.
     */
    public void doIt() {
        doIt(null);
    }

    /**
     * Connects to every external module that is not yet connected.
     * @return overall connection status and a display message per module
     */
    private ConnectToExternalModulesOutput connectToExternalModules() {
        // StringBuilder sb for display
        StringBuilder sb = new StringBuilder();
        // Each status starts true, so a module that is already connected counts as a success and
        // no connect attempt is made.
        boolean ccmCommunicatorConnectStatus = true;
        if(!getCcmCommunicator().isConnected()) {
            ccmCommunicatorConnectStatus = getCcmCommunicator().connectToModule();
            logger.info("Status after trying to connect to Deployment Manager:" + ccmCommunicatorConnectStatus);
        }
        sb.append((ccmCommunicatorConnectStatus) ? "Connected to DM" :  "Unable to connect to DM"); sb.append("\t");
        boolean linaCommunicatorConnectStatus = true;
        if(!getLinaCommunicator().isConnected()) {
            linaCommunicatorConnectStatus = getLinaCommunicator().connectToModule();
            logger.info("Status after trying to connect to Lina:" + linaCommunicatorConnectStatus);
        }
        sb.append((linaCommunicatorConnectStatus) ? "Connected to Lina" :  "Unable to connect to Lina"); sb.append("\t");

        boolean appCommunicatorConnectStatus = true;
        if(!getAppCommunicator().isConnected()) {
            appCommunicatorConnectStatus = getAppCommunicator().connectToModule();
            logger.info("Status after trying to connect to App(Snort):" + appCommunicatorConnectStatus);
        }
        sb.append((appCommunicatorConnectStatus) ? "Connected to App/snort" :  "Unable to connect to App/snort");
        // True only when all three connect; a single failure fails the whole step, but modules
        // that did connect stay connected for the next try.
        boolean z = ccmCommunicatorConnectStatus && linaCommunicatorConnectStatus && appCommunicatorConnectStatus;
        return new ConnectToExternalModulesOutput(z, sb.toString());

    }


    @Override
    public void doIt(HashMapStringWrapper errorDict) {
        // If errorDict != null, assume it came from a retry policy, so sleep for some time and then try again.
        if (errorDict != null) {
            try {
                logger.info("Sleeping for " + sleepTime + " milliseconds before retrying initialization");
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // The interrupt is swallowed and the thread's interrupt status is not restored, so
                // the retry goes on at once.
                logger.warn("Thread was interrupted before it could sleep for configured time");
            }
        }
        // Initial setup steps: Connect to external modules (DM, LINA, SNORT)
        // if successful: ask lina for the deployment mode.
        // Else: Raise a FAILURE trigger on our internal QUEUE.
        ConnectToExternalModulesOutput output = connectToExternalModules();
        logger.trace("Output of trying to connect to external Modules:" + output);
        // Lina is asked for the deployment mode only when all three modules are connected; its
        // answer arrives later as a trigger handled by handleDeploymentModeTrigger.
        if (output.isStatus() == true) {
            getLinaCommunicator().getDeploymentMode();
        } else {
            logger.info(output.getDisplayMessage());
            HashMap<String, String> errDict = new HashMap<>();
            errDict.put(
                    "internal error",
                    "Unable to connect to external modules");

            // repackage errDict to deliver it via input parameter trigger
            HashMapStringWrapper mapWrapper = new HashMapStringWrapper(errDict);

            // FAILURE goes to the back of the queue with the error map as its parameter, which
            // makes the retry come back through doIt(errorDict) with a sleep.
            insertResponseTriggerIntoQ(
                            new ResponseTrigger(
                                    FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
                                    HashMapStringWrapper.class, mapWrapper)
            );
        }
    }

    /**
     * Marks that the cold state was entered during lina config apply, then runs the cold state handling.
     */
    public void handleColdStateDuringLinaApply() {
        // The flag has to be set before doIt(), because the deployment mode reply that doIt() asks
        // for is routed by this flag.
        isLinaConfigApplyState = true;
        doIt();
    }

    /**
     * Runs the cold state handling again after a delay.
     */
    public void handleColdStateWithDelay() {
        try {
            // A fixed 3000 ms pause that ignores sleepTime; any exception during the sleep is
            // ignored.
            Thread.sleep(3000);
        } catch(Exception e) {
            //Do nothing
        }

        doIt();
    }

    /**
     * Reached with the deployment mode already stored; calling it again after registration sends
     * no second request to Lina.
     */
    public void registerForLinaClusteringEvents() {
        // Register with Lina only when there is no previous registration;
        // otherwise insert a CLUSTER_REGISTRATION_SUCCESS trigger carrying the lina publish endpoint.
        if(!registeredWithLina) {
            // Send CLUSTER_MESSAGE registration event to Lina
            getLinaCommunicator().sendClusterRegistrationRequest();
        } else {
            // Send ResponseTrigger into the Q to handle the INIT state
            insertResponseTriggerIntoQ(
                    new ResponseTrigger(
                            FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_REGISTRATION_SUCCESS),
                            String.class, EndPointMapper.getEndPointMapper().getLinaPublishServerEndpoint())
            );
        }
    }

    public void getLinaInterfaceEntriesFromLina() {
        logger.info("Sending LinaInterfaceTable query to Lina");
        getLinaCommunicator().sendLinaInterfaceChangesQueryToLina();
    }

    /*
     * 1. If we are in the lina config apply state, hand the deployment mode over to the
     *    lina config apply state.
     * 2. Otherwise remember the deployment mode and register for lina clustering events.
     */
    public void handleDeploymentModeTrigger(FsmTrigger trigger) {
        // The flag is cleared before the trigger is queued, so only the first deployment mode
        // after handleColdStateDuringLinaApply is redirected; later ones take the normal
        // registration path.
        if(isLinaConfigApplyState) {
            isLinaConfigApplyState = false;
            // The deployment mode name travels as the String payload, so the config apply state
            // learns which mode Lina reported.
            ResponseTrigger newTrigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_LINA_CONFIGAPPLY_STATE),
                    String.class, trigger.getTriggerName().toString());

            // Head of queue so the config apply transition runs before any response already
            // waiting.
            insertResponseTriggerIntoHeadOfQ(newTrigger);
        } else {
            // Kept for handleClusterRegistrationResponse, which branches on it once Lina answers
            // the registration.
            deploymentModeTrigger = trigger;
            registerForLinaClusteringEvents();
        }

    }

    /**
     * handles the following transitions
     * Initial_Wait ->[SINGLE_MANAGED_MODE] -> InitState
     * Initial_Wait ->[ACTIVE_HA_MODE] -> ActiveInitState
     * Initial_Wait ->[STANDBY_HA_MODE] -> StandbyInitState
     * Initial_Wait ->[CLUSTER_MASTER_MODE] -> ClusterMasterInitState
     * Initial_Wait ->[CLUSTER_SLAVE_MODE] ->  ClusterSlaveInitState
     */
    public void handleClusterRegistrationResponse(String linaEventChannel) {

        // Set before anything else so that a later registerForLinaClusteringEvents skips the
        // request to Lina and posts CLUSTER_REGISTRATION_SUCCESS straight onto the queue.
        registeredWithLina = true;

        // branch on cluster deployment mode of this node
        FsmTrigger trigger = null;
        // config replication through rsync: status is updated by checkAndInitRSynch.
        int status = 0;
        CDInitializationStatus cdInitializationStatus = new CDInitializationStatus();
        // Depends on handleDeploymentModeTrigger having stored deploymentModeTrigger first; a
        // registration response arriving before any deployment mode would fail here on the null
        // field.
        switch(deploymentModeTrigger.getTriggerName()) {
            case SINGLE_MANAGED_MODE:
                trigger = FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_INIT_STATE);
                storeHaState();
                cdInitializationStatus.setCdState(CDInitializationStatus.CD_INITIALIZATION_STATE.INIT);
                break;
            case ACTIVE_HA_MODE:
                trigger = FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_ACTIVE_INIT_STATE);
                storeHaState();
                cdInitializationStatus.setCdState(CDInitializationStatus.CD_INITIALIZATION_STATE.ACTIVE_INIT_STATE);
                break;
            case STANDBY_HA_MODE:
                trigger = FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_STANDBY_INIT_STATE);
                storeHaState();
                cdInitializationStatus.setCdState(CDInitializationStatus.CD_INITIALIZATION_STATE.STANDBY_INIT_STATE);
                // send registration heartbeat
                getLinaCommunicator().sendClusterRegistrationHeartbeat();
                break;
            case CLUSTER_MASTER_MODE:
                trigger = FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_MASTER_INIT_STATE);
                storeHaState();
                //  feature flag for rsync
                logger.info("Rsync based File Transfer Enabled:"+ NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
                // The flag must be the exact string "true"; any other value, or a missing property
                // through the "false" default, leaves rsync off.
                if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")){
                    // A non-zero status is only logged; the node still moves to its init state and
                    // reports COMPLETED.
                    status = RsyncUtil.checkAndInitRSynch();
                    if(status == 0){
                        logger.info("Rsync Service enabled Successfully");
                    } else {
                        logger.error("Rsync Service cannot be enabled. This may cause Cluster deploys to fail");
                    }
                }
                cdInitializationStatus.setCdState(CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_MASTER_INIT_STATE);
                break;
            case CLUSTER_SLAVE_MODE:
                trigger = FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_SLAVE_INIT_STATE);
                storeHaState();
                //  feature flag for rsync
                logger.info("Rsync based File Transfer Enabled:"+ NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
                if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")){
                     status = RsyncUtil.checkAndInitRSynch();
                    if(status == 0){
                        logger.info("Rsync Service enabled Successfully");
                    } else {
                        logger.error("Rsync Service cannot be enabled. This wil cause Cluster deploys to fail");
                    }
                }
                cdInitializationStatus.setCdState(CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_SLAVE_INIT_STATE);
                // send registration heartbeat
                getLinaCommunicator().sendClusterRegistrationHeartbeat();
                break;
            default:
                logger.error("Unknown Trigger received in cold state trigger type=" + deploymentModeTrigger.getTriggerName());
                break;
        }

        // send a trigger to make state transition happen
        // We insert in head of the queue ensure that this is picked up before anything else
        // like app agent response
        if(trigger != null) {
            logger.debug("TRACE: TRIGGER = " + deploymentModeTrigger.getTriggerName() + "  FIRING TRIGGER " + trigger.getTriggerName());
            // The transition trigger goes to the head so it runs ahead of anything already queued,
            // such as an app agent response.
            insertResponseTriggerIntoHeadOfQ(new ResponseTrigger(trigger));

            // COMPLETED is reported to the deployment manager only when a known mode produced a
            // trigger; the default branch sends nothing.
            cdInitializationStatus.setStatus(CDInitializationStatus.CD_INITIALIZATION_STATUS.COMPLETED);
            getCcmCommunicator().sendCDInitializationStatusMessage(cdInitializationStatus);
        } else {
            logger.error("Unknown trigger received not adding it to trigger Q" + deploymentModeTrigger.getTriggerName());
        }
        // After we trigger any transition, query Lina to know if any interface changed.
        // Must be done only after registering for clustering events from lina.
        getLinaInterfaceEntriesFromLina();
    }

    /**
     * Use this to modify your sleep time in milliseconds.
     * @param sleepTime sleep time before a retry, in milliseconds
     */
    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    /**
     * Persist HA state on successful initialization
     */
    public void storeHaState() {
        // Read Deployment information
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        StateStore stateStore = StateStore.getStateStoreInstance();

        switch (deploymentInfo.getDeploymentMode()) {
            case SINGLE_DEVICE_MODE: {
                // This branch calls setters on the loaded state and does not check it for null,
                // unlike the HA branches.
                HaState haState = stateStore.loadHaState();
                // When a bootstrap state is already set, the stored record keeps its pair name and
                // bootstrap state and only the role, Lina state and mode are updated; otherwise a
                // fresh standalone record replaces it.
                if (HelperUtils.isHADeviceBootStrapStateSet()) {
                    logger.debug("Retaining old HA Bootstrap state");
                    haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
                    haState.setLinaFsmState(deploymentInfo.getHaNodeState());
                    haState.setRuntimeCdMode(deploymentInfo.getDeploymentMode());
                    deploymentInfo.setHaSetupInProgress(false);
                } else {
                    haState = new HaState("NGFW_STANDALONE", HaState.HA_NODE_ROLE.STANDALONE,
                            HaState.HA_BOOTSTRAP_STATE.STANDALONE,
                            deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                }
                stateStore.saveHaState(haState);
                break;
            }
            case HA_ACTIVE:{
                HaState haState = stateStore.loadHaState();
                // The role comes from isNodeHaPrimary, not from the active or standby state, so a
                // secondary node can be active.
                HaState.HA_NODE_ROLE role = (deploymentInfo.isNodeHaPrimary()) ?
                        HaState.HA_NODE_ROLE.PRIMARY : HaState.HA_NODE_ROLE.SECONDARY;
                // A fresh record is built when nothing is stored, the pair name is empty, or the
                // node was standalone before; an existing pair keeps its name and bootstrap state.
                if (haState == null || haState.getPairName().isEmpty() ||
                        "NGFW_STANDALONE".equals(haState.getPairName())) {
                    haState = new HaState("NGFW_HA_PAIR", role,
                            HaState.HA_BOOTSTRAP_STATE.PAIRED,
                            deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                } else {
                    haState.setNodeRole(role);
                    haState.setLinaFsmState(deploymentInfo.getHaNodeState());
                    haState.setRuntimeCdMode(deploymentInfo.getDeploymentMode());
                }
                stateStore.saveHaState(haState);
                break;
            }
            case HA_STANDBY:{
                HaState haState = stateStore.loadHaState();
                HaState.HA_NODE_ROLE role = (deploymentInfo.isNodeHaPrimary()) ?
                        HaState.HA_NODE_ROLE.PRIMARY : HaState.HA_NODE_ROLE.SECONDARY;
                if (haState == null || haState.getPairName().isEmpty() ||
                        "NGFW_STANDALONE".equals(haState.getPairName())) {
                    haState = new HaState("NGFW_HA_PAIR", role,
                            HaState.HA_BOOTSTRAP_STATE.PAIRED,
                            deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                } else {
                    haState.setNodeRole(role);
                    haState.setLinaFsmState(deploymentInfo.getHaNodeState());
                    haState.setRuntimeCdMode(deploymentInfo.getDeploymentMode());
                    // A standby that finished PAIRING is moved up to PAIRED; every other bootstrap
                    // state is left as it is.
                    if ((deploymentInfo.getHaNodeState() == HaNodeState.HA_STATE_STANDBY) &&
                            (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING)) {
                       logger.debug("setting bootstrap state to PAIRED as node is standby ready");
                       haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
                    }
                }
                stateStore.saveHaState(haState);
                break;
            }
            case CLUSTER_MASTER:{
                // Cluster records are always rebuilt from DeploymentInfo and never merge with a
                // stored state.
                HaState haState = new HaState(deploymentInfo.getClusterName(),
                        HaState.HA_NODE_ROLE.PRIMARY, HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED,
                        deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                stateStore.saveHaState(haState);
                break;
            }
            case CLUSTER_SLAVE:{
                HaState haState = new HaState(deploymentInfo.getClusterName(),
                        HaState.HA_NODE_ROLE.SECONDARY, HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED,
                        deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
                stateStore.saveHaState(haState);
                break;
            }
            default:
                logger.debug("Unknown deployment mode, skipping HA State store");
                break;
        }
    }

    public void handleClusterHoldAbortAndTimeouts(String errorResponseMessage){
        // Only acts during lina config apply: the flag is cleared and the error message is sent to
        // that state at the head of the queue; outside that state the error is dropped.
        if (isLinaConfigApplyState) {
            isLinaConfigApplyState = false;
            ResponseTrigger newTrigger = new ResponseTrigger(
                    FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_LINA_CONFIGAPPLY_STATE), String.class, errorResponseMessage);

            insertResponseTriggerIntoHeadOfQ(newTrigger);
        }
    }
}
