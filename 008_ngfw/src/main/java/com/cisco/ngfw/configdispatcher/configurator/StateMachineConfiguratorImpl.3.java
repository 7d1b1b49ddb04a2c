package com.cisco.ngfw.configdispatcher.configurator;

import com.cisco.ngfw.configdispatcher.actions.ActionImpl;
import com.cisco.ngfw.configdispatcher.actions.ClusterAppConfigFinalizeActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterHoldLinaStateActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterPrepareActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterStartAndReplicateNotificationActions;
import com.cisco.ngfw.configdispatcher.actions.DefaultEntryAction;
import com.cisco.ngfw.configdispatcher.actions.HaStandbyInitStateActions;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;

import org.apache.log4j.Logger;

/*****************************************************************************
 * StateMachine uses this configurator to configure
 * its state, triggers, transitions and actions that
 * need to be taken during a transition.
 ****************************************************************************/

public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {
    private static Logger logger = Logger.getLogger(StateMachineConfiguratorImpl.class);
    private StateMachineConfig<FsmState, FsmTrigger> stateMachineConfig;

    private FsmState coldState;
    private FsmState cleanState;
    private FsmState appConfigApplicationState;
    private FsmState appRollBackState;
    private FsmState prepareState;
    private FsmState haStandbyInitState;
    private FsmState clusterPrepareState;
    private FsmState clusterHoldLinaState;
    private FsmState clusterStartAndReplicateNotificationState;
    private FsmState clusterAppConfigApplyState;
    private FsmState clusterAppConfigFinalizeState;
    private FsmState clusterEndNotificationState;
    private FsmState clusterReleaseLinaState;
    private FsmState clusterSlaveInitState;
    private FsmState sspRollbackState;
    private FsmState clusterSspDeployState;

    private ClusterPrepareActions clusterPrepareActions;
    private ClusterHoldLinaStateActions clusterHoldLinaStateActions;
    private ClusterStartAndReplicateNotificationActions clusterStartAndReplicateNotificationActions;
    private ClusterAppConfigFinalizeActions clusterAppConfigFinalizeActions;
    private HaStandbyInitStateActions haStandbyInitStateActions;

    private FsmTrigger applyAppConfigTrigger;
    private FsmTrigger prepareStateTrigger;
    private FsmTrigger cleanStateTrigger;
    private FsmTrigger rollBackApp;
    private FsmTrigger clusterPrepareTrigger;
    private FsmTrigger clusterPkgArchiveFailure;
    private FsmTrigger clusterStartAndReplicateNotificationTrigger;
    private FsmTrigger clusterNodeStatusHoldSuccess;
    private FsmTrigger clusterNodeStatusHoldFailure;
    private FsmTrigger clusterMsgDeliverySuccess;
    private FsmTrigger clusterMsgDeliveryFailure;
    private FsmTrigger clusterFileCopySuccess;
    private FsmTrigger clusterFileCopyFailure;
    private FsmTrigger clusterAppConfigApplyTrigger;
    private FsmTrigger clusterAppConfigApplyTriggerForKp;
    private FsmTrigger clusterAppConfigSuccess;
    private FsmTrigger clusterAppConfigFinalizeSuccess;
    private FsmTrigger clusterAppConfigFinalizeFailure;
    private FsmTrigger clusterActiveGoToDeploymentEndNotificationStateTrigger;
    private FsmTrigger clusterEndNotificationTrigger;
    private FsmTrigger clusterReleaseLinaStateTrigger;
    private FsmTrigger clusterAppSyncDoneFailureResponseTrigger;
    private FsmTrigger gotoColdState;
    private FsmTrigger peerNodeLeave;
    private FsmTrigger startupChecksum;
    private FsmTrigger clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger;
    private FsmTrigger clusterSspDeployStateTrigger;
    private FsmTrigger clusterSspDeploySuccessTrigger;
    private FsmTrigger clusterSspDeployFailureTrigger;


    private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> clusterHoldLinaTriggerWithStartDeploymentAsParams;
    private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> clusterPrepareTriggerWithStartDeploymentAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> clusterStartNotificationTriggerWithMapAsParam;
    private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliverySuccessWithStringPairAsParam;
    private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliveryFailureWithStringPairAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> clusterfileCopyFailureWithMapAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> clusterAppConfigFinalizeTriggerWithMapAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterAppConfigFinalizeSuccessWithStringAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterAppConfigFinalizeFailureWithStringAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> peerNodeLeaveWithStringAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> startupChecksumWithMapAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterSlaveSnortAppConfigFinalizeTriggerWithStringAsParam;
    private void configureClusterAppConfigFinalizeState() {
        stateMachineConfig.configure(clusterAppConfigFinalizeState).
                onEntry(new DefaultEntryAction("Entering Cluster App Config Finalize State", clusterAppConfigFinalizeState.getStateName())).
                onExit(new ActionImpl("Exiting Cluster App Config Finalize State")).
                onEntryFrom(clusterAppConfigFinalizeTriggerWithMapAsParam, clusterAppConfigFinalizeActions, HashMapStringWrapper.class).
                onEntryFrom(clusterAppConfigFinalizeSuccessWithStringAsParam, new Action1<String>() {
                    @Override
                    public void doIt(String nodeId) {
                        clusterAppConfigFinalizeActions.handleClusterAppConfigFinalizeSuccess(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterAppConfigFinalizeFailureWithStringAsParam, new Action1<String>() {
                    @Override
                    public void doIt(String nodeId) {
                        clusterAppConfigFinalizeActions.handleClusterAppConfigFinalizeFailure(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam, new Action1<StringPair>() {
                    @Override
                    public void doIt(StringPair sp) {
                        clusterAppConfigFinalizeActions.handleMessageDeliveryConfirmation(sp);
                    }
                }, StringPair.class).
                onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, new Action1<StringPair>() {
                    @Override
                    public void doIt(StringPair sp) {
                        clusterAppConfigFinalizeActions.handleClusterMsgDeliveryFailureMessage(sp);
                    }
                }, StringPair.class).
                onEntryFrom(clusterSlaveSnortAppConfigFinalizeTriggerWithStringAsParam, new Action1<String>(){
                    @Override
                    public void doIt(String nodeId) {
                        clusterAppConfigFinalizeActions.handleClusterSlaveAppSwitch(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterEndNotificationTrigger, new Action() {
                    public void doIt(){
                        clusterAppConfigFinalizeActions.handleEndDeploymentNotificationFromActive();
                    }
                }).
                onEntryFrom(peerNodeLeaveWithStringAsParam, new Action1<String>(){
                    @Override
                    public void doIt(String nodeId) {
                        clusterAppConfigFinalizeActions.handlePeerNodeLeaveEvent(nodeId);
                    }
                }, String.class).
                onEntryFrom(startupChecksumWithMapAsParam, new Action1<HashMapStringWrapper>(){
                    @Override
                    public void doIt(HashMapStringWrapper wrapper) {
                        clusterAppConfigFinalizeActions.handleChecksumResponse(wrapper);
                    }
                }, HashMapStringWrapper.class).
                onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>(){
            @Override
            public void doIt(String errorResponseMessage) {
                clusterAppConfigFinalizeActions.handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(errorResponseMessage);
            }
        }, String.class).
                permit(clusterActiveGoToDeploymentEndNotificationStateTrigger, clusterEndNotificationState).
                permit(cleanStateTrigger, cleanState).
                permit(gotoColdState, coldState).
                permitReentry(clusterMsgDeliverySuccess).
                permitReentry(clusterMsgDeliveryFailure).
                permitReentry(clusterAppConfigFinalizeSuccess).
                permitReentry(clusterAppConfigFinalizeFailure).
                permitReentry(clusterEndNotificationTrigger).
                permitReentry(startupChecksum).
                permitReentry(peerNodeLeave).
                permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger).
                ignore(clusterAppSyncDoneFailureResponseTrigger).
                ignore(clusterNodeStatusHoldFailure).
                ignore(clusterNodeStatusHoldSuccess);
    }

    private void configureClusterHoldLinaState() {
        stateMachineConfig.configure(clusterHoldLinaState).
                onEntry(new ActionImpl("Entering Cluster Node Hold Lina State")).
                onExit(new ActionImpl("Exiting Cluster Node Hold Lina State")).
                onEntryFrom(clusterHoldLinaTriggerWithStartDeploymentAsParams, clusterHoldLinaStateActions, StartDeployment.class).
                onEntryFrom(clusterNodeStatusHoldSuccess, new Action() {
                    public void doIt() {
                        clusterHoldLinaStateActions.handleHoldLinaRequestSuccess();
                    }
                }).
                onEntryFrom(clusterNodeStatusHoldFailure, new Action() {
                    public void doIt() {
                        clusterHoldLinaStateActions.handleHoldLinaRequestFailure();
                    }
                }).
                onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>(){
            @Override
            public void doIt(String errorResponseMessage) {
                clusterHoldLinaStateActions.handleClusterHoldAbortAndTimeouts(errorResponseMessage);
            }
        }, String.class).
                permit(prepareStateTrigger, prepareState).
                permit(clusterPrepareTrigger, clusterPrepareState).
                permit(cleanStateTrigger, cleanState).
                permit(clusterEndNotificationTrigger, clusterEndNotificationState).
                permit(gotoColdState , coldState).
                permitReentry(clusterNodeStatusHoldSuccess).
                permitReentry(clusterNodeStatusHoldFailure).
                permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger).
                ignore(peerNodeLeave).
                ignore(clusterAppSyncDoneFailureResponseTrigger);

    }

    private void configureClusterStartAndReplicateNotificationState() {
             stateMachineConfig.configure(clusterStartAndReplicateNotificationState).
                     onEntry(new DefaultEntryAction("Entering Start Deployment Notification and File Replication State", clusterStartAndReplicateNotificationState.getStateName())).
                     onExit(new ActionImpl("Exiting Start Deployment Notification and File Replication State")).
                     onEntryFrom(clusterStartNotificationTriggerWithMapAsParam, clusterStartAndReplicateNotificationActions, HashMapStringWrapper.class).
                     onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam, new Action1<StringPair>() {
                         @Override
                         public void doIt(StringPair sp) {
                             logger.debug("Rsync based File Transfer Enabled:" +
                                     NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
                             if (NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")) {
                                 int status = RsyncUtil.checkAndInitRSynch();
                                 FileOperations.changeFilePermissions(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME, "644");
                                 if (status == 0) {
                                     clusterStartAndReplicateNotificationActions.gotoNextState();
                                 } else {
                                     logger.error("Rsynch service is expected to be up and running. Failing this deploy flow if its not Force Break HA");
                                     clusterStartAndReplicateNotificationActions.handleClusterFileReplicationFailure(null);
                                 }
                             } else {
                                 clusterStartAndReplicateNotificationActions.doFileCopyToSlaveNodes(sp);
                             }
                         }
                     }, StringPair.class).
                     onEntryFrom(clusterFileCopySuccess, new Action() {
                         public void doIt() {
                             clusterStartAndReplicateNotificationActions.gotoNextState();
                         }
                     }).
                     onEntryFrom(clusterfileCopyFailureWithMapAsParam, new Action1<HashMapStringWrapper>() {
                         @Override
                         public void doIt(HashMapStringWrapper wrapper) {
                             clusterStartAndReplicateNotificationActions.handleClusterFileReplicationFailure(wrapper);
                         }
                     }, HashMapStringWrapper.class).
                     onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, new Action1<StringPair>() {
                         @Override
                         public void doIt(StringPair sp) {
                             clusterStartAndReplicateNotificationActions.handleMessageDeliveryFailure(sp);
                         }
                     }, StringPair.class).
                     onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>() {
                         @Override
                         public void doIt(String errorResponseMessage) {
                             clusterStartAndReplicateNotificationActions.handleClusterHoldAbortAndTimeouts(errorResponseMessage);
                         }
                     }, String.class).
                     permit(applyAppConfigTrigger, appConfigApplicationState).
                     permit(clusterAppConfigApplyTrigger, clusterAppConfigApplyState).
                     permit(clusterAppConfigApplyTriggerForKp, clusterAppConfigApplyState).
                     permit(clusterEndNotificationTrigger, clusterEndNotificationState).
                     permit(gotoColdState, coldState).
                     permit(clusterSspDeployStateTrigger, clusterSspDeployState).
                     permit(clusterSspDeploySuccessTrigger, clusterSspDeployState).
                     permit(clusterSspDeployFailureTrigger, clusterSspDeployState).
                     permit(rollBackApp, appRollBackState).
                     permit(cleanStateTrigger, cleanState).
                     permitReentry(clusterMsgDeliverySuccess).
                     permitReentry(clusterMsgDeliveryFailure).
                     permitReentry(clusterFileCopySuccess).
                     permitReentry(clusterFileCopyFailure).
                     permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger).
                     ignore(peerNodeLeave).
                     ignore(clusterAppSyncDoneFailureResponseTrigger);

    }

    private void configureClusterPrepareState() {
        stateMachineConfig.configure(clusterPrepareState).
                onEntry(new DefaultEntryAction("Entering Cluster Prepare State", clusterPrepareState.getStateName())).
                onExit(new ActionImpl("Exiting Cluster Prepare state")).
                onEntryFrom(clusterPrepareTriggerWithStartDeploymentAsParam, clusterPrepareActions, StartDeployment.class).
                onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>(){
            @Override
            public void doIt(String errorResponseMessage) {
                clusterPrepareActions.handleClusterHoldAbortAndTimeouts(errorResponseMessage);
            }
        }, String.class).
                permit(clusterStartAndReplicateNotificationTrigger, clusterStartAndReplicateNotificationState).
                permit(clusterAppConfigSuccess, clusterAppConfigApplyState).
                permit(clusterPkgArchiveFailure, appRollBackState).
                permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState).
                permit(gotoColdState, coldState).
                permit(clusterEndNotificationTrigger, clusterEndNotificationState).
                permit(cleanStateTrigger, cleanState).
                permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger).
                ignore(peerNodeLeave).
                ignore(clusterAppSyncDoneFailureResponseTrigger).
                ignore(clusterMsgDeliverySuccess).
                ignore(clusterNodeStatusHoldFailure);
    }

    private void configureHaStandbyInitState() {
        configureSlaveState(haStandbyInitState, haStandbyInitStateActions);
    }

    private void configureClusterSlaveInitState() {
        configureSlaveState(clusterSlaveInitState, clusterSlaveInitStateActions);
    }

    private void configureSlaveState (final FsmState slaveState, final HaStandbyInitStateActions action) {
            stateMachineConfig.configure(slaveState).
                onEntry(new DefaultEntryAction("Entering " + slaveState.getStateName(), slaveState.getStateName())).
                onExit(new ActionImpl("Exiting " + slaveState.getStateName())).
                onEntryFrom(clusterAppConfigApplyTriggerWithStringAsParam, action, String.class).
                onEntryFrom(clusterAppConfigApplyTriggerWithTwoStringAsParam, new Action2<String, String>(){
                    @Override
                    public void doIt(String archiveFile, String transactionId) {
                        action.handleClusterAppConfApplyReqOnKp(archiveFile, transactionId);
                    }
                }, String.class, String.class).
                onEntryFrom(clusterStartConfigTrigger, new Action(){
                    public void doIt(){
                        action.handleStartConfigMessage();
                    }
                }).
                onEntryFrom(clusterEndNotificationTrigger, new Action(){
                    public void doIt(){
                        action.handleEndDeploymentNotificationFromActive();
                    }
                }).
                onEntryFrom(startupChecksumWithMapAsParam, new Action1<HashMapStringWrapper>(){
                    @Override
                    public void doIt(HashMapStringWrapper wrapper) {
                        action.handleStartupCheckSumResponse(wrapper);
                    }
                }, HashMapStringWrapper.class).
                onEntryFrom(gotoSwitchState, new Action(){
                    public void doIt(){
                        action.handleBootStrapLinaConfigSyncDoneMsg();
                    }
                }).
                onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam, new Action1<StringPair>(){
                    @Override
                    public void doIt(StringPair sp) {
                        action.handleMsgDeliveryConfirmation(sp);
                    }
                }, StringPair.class).
                onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, new Action1<StringPair>(){
                    @Override
                    public void doIt(StringPair sp) {
                        action.handleMsgDeliveryConfirmation(sp);
                    }
                }, StringPair.class).
                onEntryFrom(clusterSlaveApplyAppConfigSuccess, new Action(){
                    public void doIt(){
                       action.skipAppSyncSendClusterSlaveAppConfigNotification();
                    }
                }).
                permit(gotoClusterSlavePrepareTrigger, prepareState).
                permit(cleanStateTrigger, cleanState).
                permit(gotoColdState, coldState).
                permit(clusterSspDeployRequestReceviedTrigger, prepareState).
                permit(clusterSspRollbackTrigger, sspRollbackState).
                permitReentry(clusterSlaveApplyAppConfigSuccess).
                permitReentry(clusterAppConfigApplyTrigger).
                permitReentry(clusterAppConfigApplyTriggerForKp).
                permitReentry(clusterStartConfigTrigger).
                permitReentry(clusterEndNotificationTrigger).
                permitReentry(startupChecksum).
                permitReentry(gotoSwitchState).
                ignore(applyDeviceConfig).
                permitReentry(clusterMsgDeliverySuccess).
                permitReentry(clusterMsgDeliveryFailure).
                ignore(peerNodeLeave).
                ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger).
                ignore(clusterAppSyncDoneFailureResponseTrigger).
                ignore(getLinaConfigChecksumSuccess).
                ignore(clusterAppUnArchiveFailure);
    }

    private void configureHaActiveInitState() {
        configureMasterState(haActiveInitState, haActiveInitStateActions);
    }

}
