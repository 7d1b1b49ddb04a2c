package com.cisco.ngfw.configdispatcher.configurator;

import com.cisco.ngfw.configdispatcher.actions.ActionImpl;
import com.cisco.ngfw.configdispatcher.actions.ClusterAppConfigApplyActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterAppConfigRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterEndNotificationActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterReleaseLinaStateActions;
import com.cisco.ngfw.configdispatcher.actions.DefaultEntryAction;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.states.FsmStateSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;

import java.util.concurrent.BlockingDeque;

public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {
    private StateMachineConfig<FsmState, FsmTrigger> stateMachineConfig;
    private StateMachine<FsmState, FsmTrigger> stateMachine;
    private BlockingDeque<ResponseTrigger> deque;
    private FsmState coldState;
    private FsmState cleanState;
    private FsmState linaConfigFileCopyState;
    private FsmState appRollBackState;
    private FsmState linaRollBackState;
    private FsmState clusterAppConfigApplyState;
    private FsmState clusterAppConfigRollbackState;
    private FsmState clusterEndNotificationState;
    private FsmState clusterReleaseLinaState;
    private ClusterAppConfigApplyActions clusterAppConfigApplyActions;
    private ClusterEndNotificationActions clusterEndNotificationActions;
    private ClusterReleaseLinaStateActions clusterReleaseLinaStateActions;
    private ClusterAppConfigRollbackActions clusterAppConfigRollBackActions;
    private FsmTrigger failedTrigger;
    private FsmTrigger applyAppConfigurationSuccess;
    private FsmTrigger cleanStateTrigger;
    private FsmTrigger rollBackApp;
    private FsmTrigger clusterPrepareTrigger;
    private FsmTrigger clusterPkgUnArchiveFailure;
    private FsmTrigger clusterNodeStatusHoldSuccess;
    private FsmTrigger clusterNodeStatusHoldFailure;
    private FsmTrigger clusterNodeStatusReleaseSuccess;
    private FsmTrigger clusterNodeStatusReleaseFailure;
    private FsmTrigger clusterMsgDeliverySuccess;
    private FsmTrigger clusterMsgDeliveryFailure;
    private FsmTrigger clusterFileCopySuccess;
    private FsmTrigger clusterFileCopyFailure;
    private FsmTrigger clusterAppUnArchiveFailure;
    private FsmTrigger clusterAppConfigSuccess;
    private FsmTrigger clusterAppConfigFailure;
    private FsmTrigger clusterSlaveAppConfigRollbackTrigger;
    private FsmTrigger clusterSlaveAppConfigRollbackTriggerForKp;
    private FsmTrigger clusterActiveGoToDeploymentEndNotificationStateTrigger;
    private FsmTrigger clusterActiveReceivedDeploymentEndNotificationFromStandbyTrigger;
    private FsmTrigger clusterEndNotificationTrigger;
    private FsmTrigger clusterReleaseLinaStateTrigger;
    private FsmTrigger clusterAppConfigRollbackResponseSuccess;
    private FsmTrigger clusterAppConfigRollbackResponseFailure;
    private FsmTrigger clusterSlaveApplyAppConfigFailure;
    private FsmTrigger clusterAppSyncDoneFailureResponseTrigger;
    private FsmTrigger gotoColdState;
    private FsmTrigger peerNodeLeave;
    private FsmTrigger clusterSlaveLinaRollbackTrigger;
    private FsmTrigger clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger;
    private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliverySuccessWithStringPairAsParam;
    private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliveryFailureWithStringPairAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterSlaveAppConfigRollbackTriggerWithStringAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> clusterEndNotificationWithMapAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger>
            clusterActiveEndNotificationTriggerWithMapAsParam;
    private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger>
            clusterReleaseLinaTriggerWithDeploymentStatusAsParams;
    private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger>
            clusterAppConfigRollbackTriggerWithDeploymentStatusAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger>
            clusterAppConfigRollbackResponseSuccessWithMapAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger>
            clusterAppConfigRollbackResponseFailureWithMapAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> peerNodeLeaveWithStringAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger>
            clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger>
            clusterSlaveSnortAppConfigRollbackTriggerWithStringAsParam;
    private TriggerWithParameters2<String, String, FsmState, FsmTrigger>
            clusterSlaveAppConfigRollbackTriggerWithTwoStringAsParam;


    private void createStateMachineConfigObject() {
        stateMachineConfig = new StateMachineConfig<FsmState, FsmTrigger>();
    }

    /**
     * Reset state machine to initial state.
     * It will also clean the dequeue and create a new instance of
     * StateMachineConfig.
     * @return stateMachine
     */
    @Override
    public StateMachine<FsmState, FsmTrigger> resetStateMachine() {
        deque.clear();
        createStateMachineConfigObject();
        return initStateMachine();
    }

    /**
     * Recover state machine using specific state.
     *
     * @param recoverState state.
     * @return StateMachine.
     */
    @Override
    public StateMachine<FsmState, FsmTrigger> recoverStateMachine(final FsmState recoverState) {
        initFsmState();
        initActions();
        initTriggers();
        initOneParameterTriggers();
        configureStateMachine();
        stateMachine = new StateMachine<FsmState, FsmTrigger>(recoverState, stateMachineConfig);
        return stateMachine;
    }

    /**
     * Initialize StateMachine in the no-operation state.
     */
    @Override
    public StateMachine<FsmState, FsmTrigger> initStateMachine() {
        initFsmState();
        initActions();
        initTriggers();
        initOneParameterTriggers();
        configureStateMachine();

        stateMachine = new StateMachine<FsmState, FsmTrigger>(FsmStateSingletonFactory.getFsmState(EnumeratedStates.NOP),
                                                              stateMachineConfig);
        return stateMachine;
    }



    /**
     * This is the main API to configure Config Dispatcher State Machine.
     *
     * @return StateMachineConfig
     */
    @Override
    public StateMachineConfig<FsmState, FsmTrigger> configureStateMachine() {

        // No Operation State
        configureNoOpState();
        configureColdState();

        // Add Single Node Init states
        configureSingleDeviceInitState();
        configureHaActiveInitState();
        configureHaStandbyInitState();

        configureClusterMasterInitState();
        configureClusterSlaveInitState();

        configureClusterHoldLinaState();

        configurePrepareState();
        configureClusterPrepareState();
        configureClusterStartAndReplicateNotificationState();
        configureApplyState();
        configureAppConfigApplicationState();
        configureClusterAppConfigApplicationState();
        configureClusterAppConfigFinalizeState();
        configureClusterSlaveWaitForLinaConfigState();
        configureAppRollbackState();
        configureClusterAppRollbackState();

        //Add Lina states
        configureLinaFileCopyState();
        configureLinaConfigApplicationState();
        configureLinaRollbackState();

        //swap to new configuration
        configureSwitchState();

        // Add cluster end notification and release
        configureClusterEndNotificationState();
        configureClusterReleaseLinaState();

        configureCleanState();
        configureClusterSlaveRollbackOnMasterSwitchState();

        // Cluster snort ssp deploy
        configureSaveSspContentState();
        configureSspRollbackState();
        configureSspDeployState();
        configureClusterSspDeployState();
        configureSendSspRollbackResponseState();
        return stateMachineConfig;
    }


    /**
     * State to perform app configuration rollback.
     */
    private void configureClusterAppRollbackState() {
        stateMachineConfig.configure(clusterAppConfigRollbackState)
                .onEntry(new DefaultEntryAction("Entering cluster app config rollback state",
                                                clusterAppConfigRollbackState.getStateName()))
                .onExit(new ActionImpl("Exiting cluster app config rollback state"))
                .onEntryFrom(clusterAppConfigRollbackTriggerWithDeploymentStatusAsParam, clusterAppConfigRollBackActions,
                             DeploymentStatus.class)
                .onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam,
                             new Action1<StringPair>() {
                                 public void doIt(final StringPair sp) {
                                     clusterAppConfigRollBackActions.handleMessageDeliveryConfirmation(sp);
                                 }
                             },
                             StringPair.class)
                .onEntryFrom(clusterAppConfigRollbackResponseSuccessWithMapAsParam,
                             new Action1<HashMapStringWrapper>() {
                                 public void doIt(final HashMapStringWrapper wrapper) {
                                     clusterAppConfigRollBackActions.handleAppRollbackResponse(wrapper, true);
                                 }
                             },
                             HashMapStringWrapper.class)
                .onEntryFrom(clusterAppConfigRollbackResponseFailureWithMapAsParam,
                             new Action1<HashMapStringWrapper>() {
                                 public void doIt(final HashMapStringWrapper wrapper) {
                                     clusterAppConfigRollBackActions.handleAppRollbackResponse(wrapper, false);
                                 }
                             },
                             HashMapStringWrapper.class)
                .onEntryFrom(clusterPkgUnArchiveFailure, new Action() {
                    public void doIt() {
                        clusterAppConfigRollBackActions.handleClusterSlaveAppUnArchiveFailure();
                    }
                })
                .onEntryFrom(clusterSlaveApplyAppConfigFailure, new Action() {
                    public void doIt() {
                        clusterAppConfigRollBackActions.handleClusterSlaveAppConfigApplyFailure();
                    }
                }).onEntryFrom(clusterSlaveAppConfigRollbackTriggerWithStringAsParam, new Action1<String>() {
                    public void doIt(String ArchiveFileName) {
                        clusterAppConfigRollBackActions.handleClusterSlaveRollbackAppRequest(ArchiveFileName);
                    }
                }, String.class)
                .onEntryFrom(clusterSlaveAppConfigRollbackTriggerWithTwoStringAsParam, new Action2<String, String>() {
                    public void doIt(final String ArchiveFileName, final String transactionId) {
                        clusterAppConfigRollBackActions.handleClusterSlaveRollbackAppRequest(ArchiveFileName);
                    }
                }, String.class, String.class)
                .onEntryFrom(clusterSlaveSnortAppConfigRollbackTriggerWithStringAsParam, new Action1<String>() {
                    public void doIt(String ArchiveFileName) {
                        clusterAppConfigRollBackActions
                                .handleClusterSlaveRollbackAppRequestFromSlaveWaitForLinaState(ArchiveFileName);
                    }
                }, String.class)
                .onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, new Action1<StringPair>() {
                    public void doIt(final StringPair sp) {
                        clusterAppConfigRollBackActions.handleClusterMsgDeliveryFailureMessage(sp);
                    }
                }, StringPair.class).onEntryFrom(peerNodeLeaveWithStringAsParam, new Action1<String>() {
                    public void doIt(String nodeId) {
                        clusterAppConfigRollBackActions.handleClusterAppRollbackSuccessAndFailureResponses(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam,
                        new Action1<String>() {
                    public void doIt(String errorResponseMessage) {
                        clusterAppConfigRollBackActions
                                .handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(errorResponseMessage);
                    }
                }, String.class)
                .permit(clusterActiveGoToDeploymentEndNotificationStateTrigger, clusterEndNotificationState)
                .permit(cleanStateTrigger, cleanState)
                .permit(gotoColdState, coldState)
                .permit(clusterSlaveLinaRollbackTrigger, linaRollBackState)
                .permitReentry(clusterMsgDeliverySuccess)
                .permitReentry(clusterMsgDeliveryFailure)
                .permitReentry(clusterAppConfigRollbackResponseSuccess)
                .permitReentry(clusterAppConfigRollbackResponseFailure)
                .permitReentry(clusterSlaveAppConfigRollbackTrigger)
                .permitReentry(clusterSlaveAppConfigRollbackTriggerForKp)
                .permitReentry(peerNodeLeave)
                .permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
                .ignore(clusterEndNotificationTrigger)
                .ignore(clusterAppSyncDoneFailureResponseTrigger)
        ;
    }

    /**
     * State to notify the end of a cluster deployment.
     */
    private void configureClusterEndNotificationState() {
        stateMachineConfig.configure(clusterEndNotificationState)
                .onEntry(new DefaultEntryAction("Entering Cluster deployment end notification State",
                                                clusterEndNotificationState.getStateName()))
                .onExit(new ActionImpl("Exiting Cluster Deployment end notification State"))
                .onEntryFrom(clusterEndNotificationWithMapAsParam, clusterEndNotificationActions,
                        HashMapStringWrapper.class)
                .onEntryFrom(clusterActiveEndNotificationTriggerWithMapAsParam, clusterEndNotificationActions,
                        HashMapStringWrapper.class)
                .onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam, new Action1<StringPair>() {
                    public void doIt(StringPair sp) {
                        clusterEndNotificationActions.handleClusterMessageDeliverySuccess(sp);
                    }
                }, StringPair.class)
                .onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, new Action1<StringPair>() {
                    public void doIt(StringPair sp) {
                        clusterEndNotificationActions.handleClusterMessageDeliveryFailure(sp);
                    }
                }, StringPair.class)
                .onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam,
                        new Action1<String>() {
                    public void doIt(String errorResponseMessage) {
                        clusterEndNotificationActions
                                .handleClusterHoldTimeout(errorResponseMessage);
                    }
                }, String.class)
                .permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState)
                .permit(cleanStateTrigger, cleanState)
                .permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
                .permitReentry(clusterMsgDeliveryFailure)
                .permitReentry(clusterMsgDeliverySuccess)
                .ignore(failedTrigger)
                .ignore(peerNodeLeave)
                .ignore(clusterPrepareTrigger)
                .ignore(clusterAppSyncDoneFailureResponseTrigger)
                .ignore(clusterFileCopyFailure)
                .ignore(clusterFileCopySuccess)
        ;
    }

    /**
     * State to request the release of the Lina hold on the cluster nodes.
     */
    private void configureClusterReleaseLinaState() {
        stateMachineConfig.configure(clusterReleaseLinaState)
                .onEntry(new DefaultEntryAction("Entering Cluster Node Release Lina State",
                clusterReleaseLinaState.getStateName()))
                .onExit(new ActionImpl("Exiting Cluster Node Release Lina State"))
                .onEntryFrom(clusterReleaseLinaTriggerWithDeploymentStatusAsParams, clusterReleaseLinaStateActions,
                        DeploymentStatus.class)
                .onEntryFrom(clusterNodeStatusReleaseSuccess, new Action() {
                    public void doIt() {
                        clusterReleaseLinaStateActions.handleReleaseLinaRequestSuccess();
                    }
                })
                .onEntryFrom(clusterNodeStatusReleaseFailure, new Action() {
                    public void doIt() {
                        clusterReleaseLinaStateActions.handleReleaseLinaRequestFailure();
                    }
                })
                .onEntryFrom(clusterEndNotificationTrigger, new Action() {
                    public void doIt() {
                        clusterReleaseLinaStateActions.sendClusterReleaseRequest();
                    }
                })
                .permit(cleanStateTrigger, cleanState)
                .permitReentry(clusterNodeStatusReleaseSuccess)
                .permitReentry(clusterNodeStatusReleaseFailure)
                .ignore(peerNodeLeave)
                .ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
                .ignore(clusterAppSyncDoneFailureResponseTrigger)
                .ignore(clusterActiveGoToDeploymentEndNotificationStateTrigger)
        ;
    }

    /**
     * State to perform application configuration.
     */
    private void configureClusterAppConfigApplicationState() {
        stateMachineConfig.configure(clusterAppConfigApplyState)
                .onEntry(new DefaultEntryAction("Entering Cluster App Config Application State",
                                                clusterAppConfigApplyState.getStateName()))
                .onExit(new ActionImpl("Exiting Cluster App Config Application State"))
                .onEntryFrom(clusterAppConfigApplyTriggerWithStringAsParam, clusterAppConfigApplyActions,
                             String.class)
                .onEntryFrom(clusterAppConfigApplyTriggerWithTwoStringAsParam, new Action2<String, String>() {
                    public void doIt(final String nodeId, final String transactionId) {
                        clusterAppConfigApplyActions.sendClusterAppConfApplyRequestOnKp(nodeId, transactionId);
                    }
                }, String.class, String.class)
                .onEntryFrom(clusterAppConfigSuccessWithStringAsParam, new Action1<String>() {
                    public void doIt(String nodeId) {
                        clusterAppConfigApplyActions.handleClusterAppConfigSuccess(nodeId);
                    }
                }, String.class)
                .onEntryFrom(clusterAppUnArchiveFailureWithStringAsParam, new Action1<String>() {
                    public void doIt(String nodeId) {
                        clusterAppConfigApplyActions.handleClusterAppUnArchiveFailure(nodeId);
                    }
                }, String.class)
                .onEntryFrom(clusterAppConfigFailureWithStringAsParam, new Action1<String>() {
                    public void doIt(String nodeId) {
                        clusterAppConfigApplyActions.handleClusterAppConfigFailure(nodeId);
                    }
                }, String.class)
                .onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam, new Action1<StringPair>() {
                    public void doIt(final StringPair sp) {
                        clusterAppConfigApplyActions.handleMessageDeliveryConfirmation(sp);
                    }
                }, StringPair.class)
                .onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, new Action1<StringPair>() {
                    public void doIt(final StringPair sp) {
                        clusterAppConfigApplyActions.handleClusterMsgDeliveryFailureMessage(sp);
                    }
                }, StringPair.class)
                .onEntryFrom(peerNodeLeaveWithStringAsParam, new Action1<String>() {
                    public void doIt(String nodeId) {
                        clusterAppConfigApplyActions.handlePeerNodeLeave(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterAppSyncDoneFailureResponseWithStringAsParam, new Action1<String>() {
                    public void doIt(String responseStatusCode) {
                        clusterAppConfigApplyActions.handleAppSyncDoneFailureResponseFromLina(responseStatusCode);
                    }
                }, String.class)
                .onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam,
                        new Action1<String>() {
                            public void doIt(String errorResponseMessage) {
                                clusterAppConfigApplyActions
                                        .handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(errorResponseMessage);
                            }
                        }, String.class)
                .onEntryFrom(clusterActiveReceivedDeploymentEndNotificationFromStandbyTrigger, new Action() {
                    public void doIt() {
                        clusterAppConfigApplyActions.handleEndDeploymentNotificationMessageFromStandby();
                    }
                })
                .permit(applyAppConfigurationSuccess, linaConfigFileCopyState)
                .permit(rollBackApp, appRollBackState)
                .permit(clusterActiveGoToDeploymentEndNotificationStateTrigger, clusterEndNotificationState)
                .permit(clusterEndNotificationTrigger, clusterReleaseLinaState)
                .permit(gotoColdState, coldState)
                .permitReentry(clusterMsgDeliverySuccess)
                .permitReentry(clusterMsgDeliveryFailure)
                .permitReentry(clusterAppUnArchiveFailure)
                .permitReentry(clusterAppConfigSuccess)
                .permitReentry(clusterAppConfigFailure)
                .permitReentry(clusterActiveReceivedDeploymentEndNotificationFromStandbyTrigger)
                .permitReentry(clusterAppSyncDoneFailureResponseTrigger)
                .permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
                .permitReentry(peerNodeLeave)
                .ignore(clusterNodeStatusHoldFailure)
                .ignore(clusterNodeStatusHoldSuccess)
        ;
    }

}
