package com.cisco.ngfw.configdispatcher.configurator;

import com.cisco.ngfw.configdispatcher.actions.ActionImpl;
import com.cisco.ngfw.configdispatcher.actions.AppRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterAppConfigRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterSlaveWaitForLinaConfigApplyActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterSwitchMasterCaseToDoRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.DefaultEntryAction;
import com.cisco.ngfw.configdispatcher.actions.LinaFileCopyActions;
import com.cisco.ngfw.configdispatcher.actions.SwitchStateActions;
import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;

public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {

	private StateMachineConfig<FsmState, FsmTrigger> stateMachineConfig;
	private FsmState coldState, cleanState, appConfigApplicationState,
			linaConfigFileCopyState, linaConfigApplicationState,
			appRollBackState, linaRollBackState, switchState, clusterAppConfigFinalizeState,
			clusterAppConfigRollbackState, clusterEndNotificationState,
			clusterReleaseLinaState, clusterSlaveWaitForLinaConfigApplicationState,
			clusterSwitchMasterCaseToDoRollbackState,sspRollbackState;

	private LinaFileCopyActions linaFileCopyActions;
	private AppRollbackActions appRollbackActions;
	private SwitchStateActions switchStateActions;
	private ClusterAppConfigRollbackActions clusterAppConfigRollBackActions;
	private ClusterSlaveWaitForLinaConfigApplyActions clusterSlaveWaitForLinaConfigApplyActions;
	private ClusterSwitchMasterCaseToDoRollbackActions clusterSwitchMasterCaseToDoRollbackActions;
	private FsmTrigger successTrigger, failedTrigger, linaFileCopySuccess,
			linaFileCopyFailure,sspRollbackAfterConfigFailureTrigger,clusterSspRollbackTrigger,
			cleanStateTrigger, clusterNodeStatusHoldSuccess, clusterNodeStatusHoldFailure,
			clusterMsgDeliverySuccess,clusterMsgDeliveryFailure, clusterSlaveAppConfigFinalizeTrigger,
			clusterSlaveAppConfigRollbackTrigger,clusterSlaveAppConfigRollbackTriggerForKp, clusterSlaveMoveToAppConfigRollbackTrigger,
			clusterEndNotificationTrigger,  
			clusterReleaseLinaStateTrigger, gotoClusterAppConfigRollback,
			clusterSlaveApplyAppConfigSuccess, 
			clusterAppSyncDoneFailureResponseTrigger,
			failedLinaRollbackTrigger,gotoColdState,gotoSwitchState,peerNodeLeave,
			startupChecksum,clusterSlaveLinaRollbackTrigger, clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger,
			clearStandbyFailoverConfigTrigger,clusterSlaveRollbackLinaSnortOnMasterSwitchTrigger,gotoClusterSlaveWaitForLinaConfigStateTrigger;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> successTriggerWithStringAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> rollBackAppWithDeploymentStatusAsParam, applyAppConfigFailureWithDeploymentStatusAsParam, validateAppConfigFailureWithDeploymentStatusAsParam, clusterPkgArchiveFailureWithDeploymentStatusAsParam;
	private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliverySuccessWithStringPairAsParam, clusterMsgDeliveryFailureWithStringPairAsParam; 
	private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterSlaveAppConfigRollbackTriggerWithStringAsParam;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> peerNodeLeaveWithStringAsParam;
	private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> startupChecksumWithMapAsParam;
	private TriggerWithParameters2<String, DeploymentStatus,FsmState, FsmTrigger> failedLinaRollbackTriggerWithParams;
	private TriggerWithParameters2<String, String,FsmState, FsmTrigger> clusterSlaveAppConfigRollbackTriggerWithTwoStringAsParam;

	private void configureClusterSlaveWaitForLinaConfigState() {
		stateMachineConfig
				.configure(clusterSlaveWaitForLinaConfigApplicationState)
				.onEntry(
						new DefaultEntryAction("Entering Cluster Slave Wait for Lina Config Apply State",
								clusterSlaveWaitForLinaConfigApplicationState
										.getStateName()))
				.onExit(new ActionImpl("Exiting Cluster Slave Wait for Lina Config Apply State"))
				.onEntryFrom(clusterSlaveApplyAppConfigSuccess,
						new Action() {
							@Override
							public void doIt() {
								clusterSlaveWaitForLinaConfigApplyActions.sendClusterSlaveAppConfigNotification();
							}
						})
				.onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam,
						new Action1<StringPair>() {
							@Override
							public void doIt(StringPair sp) {
								clusterSlaveWaitForLinaConfigApplyActions.handleClusterMessageDeliveryConfirmation(sp);
							
							}
						},
						StringPair.class)
				.onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam,
						new Action1<StringPair>() {
							@Override
							public void doIt(StringPair sp) {
								clusterSlaveWaitForLinaConfigApplyActions.handleClusterMsgDeliveryFailureMessage(sp);
							}
						},
						StringPair.class)
				.onEntryFrom(clusterEndNotificationTrigger,
						new Action() {
							@Override
							public void doIt(){
								clusterSlaveWaitForLinaConfigApplyActions.handleEndDeploymentNotificationFromActive();
							}
						})
						.onEntryFrom(clusterSlaveAppConfigRollbackTriggerWithStringAsParam, 
								new Action1<String>(){
								@Override
								public void doIt(String ArchiveFileName){
									clusterSlaveWaitForLinaConfigApplyActions.handleClusterSlaveRollbackAppRequest(ArchiveFileName);
								}
								},String.class)
						.onEntryFrom(clusterSlaveAppConfigRollbackTriggerWithTwoStringAsParam, 
								new Action2<String,String>(){
								@Override
								public void doIt(String ArchiveFileName,String transactionId){
									clusterAppConfigRollBackActions.handleClusterSlaveRollbackAppRequest(ArchiveFileName);
								}
								},String.class,String.class)
						.onEntryFrom(peerNodeLeaveWithStringAsParam,
								new Action1<String>() {
									@Override
									public void doIt(String nodeId) {
										clusterSlaveWaitForLinaConfigApplyActions.handlePeerNodeLeave(nodeId);
									}
								},String.class)
				.onEntryFrom(startupChecksumWithMapAsParam,
								new Action1<HashMapStringWrapper>() {
									@Override
									public void doIt(HashMapStringWrapper wrapper) {
										ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
												.getClusteringDeploymentGlobalVars();
										
										if(!clusteringDeploymentGlobalVars.isStartUpChecksumDuringSlavePrepare())clusterSlaveWaitForLinaConfigApplyActions.matchStartingChecksumWithRunningChecksum(wrapper);
										else  clusteringDeploymentGlobalVars.setStartUpChecksumDuringSlavePrepare(false);
									}
								},HashMapStringWrapper.class).
				onEntryFrom(clearStandbyFailoverConfigTrigger,new Action(){
					@Override
					public void doIt(){
						clusterSlaveWaitForLinaConfigApplyActions.haClearFailoverOnStandby();
					}
				}).
				onEntryFrom(successTriggerWithStringAsParam, new Action1<String>(){
					@Override
					public void doIt(String log){
						linaFileCopyActions.commitLinaFileData("");
						switchStateActions.doAppSwitchOnStandByForUnpairingHAProcess();
					}
				},String.class).
				onEntryFrom(gotoClusterSlaveWaitForLinaConfigStateTrigger, new Action(){
					@Override
					public void doIt(){
						clusterSlaveWaitForLinaConfigApplyActions.waitAtClusterSlaveWaitForLinaConfigState();
					}
				}).permit(clusterSlaveAppConfigFinalizeTrigger, linaConfigFileCopyState
										)
				.permit(clusterSlaveMoveToAppConfigRollbackTrigger, linaConfigFileCopyState
										)
				.permit(cleanStateTrigger, cleanState)
				.permit(gotoSwitchState,switchState)
				.permit(clusterSlaveLinaRollbackTrigger, linaRollBackState)					
				.permit(gotoColdState, coldState)
				.permit(failedTrigger, cleanState)
				.permit(clusterSlaveRollbackLinaSnortOnMasterSwitchTrigger, clusterSwitchMasterCaseToDoRollbackState)
				.permit(clusterSspRollbackTrigger, sspRollbackState)
				.permitReentry(clusterMsgDeliverySuccess)
				.permitReentry(clusterMsgDeliveryFailure)
				.permitReentry(clusterEndNotificationTrigger)
				.permitReentry(clusterSlaveAppConfigRollbackTrigger)
				.permitReentry(clusterSlaveAppConfigRollbackTriggerForKp)
				.permitReentry(clearStandbyFailoverConfigTrigger)
				.permitReentry(successTrigger)
				.permitReentry(clusterSlaveApplyAppConfigSuccess)
				.permitReentry(startupChecksum)
				.permitReentry(peerNodeLeave)
				.ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
				.ignore(clusterAppSyncDoneFailureResponseTrigger);

	}
	
	private void configureClusterSlaveRollbackOnMasterSwitchState() {
		stateMachineConfig.configure(clusterSwitchMasterCaseToDoRollbackState)
		.onEntry(
				new DefaultEntryAction("Entering Cluster Slave Lina And App Rollback on Master Switch State",
				clusterSwitchMasterCaseToDoRollbackState.getStateName()))
		.onExit(new ActionImpl("Exiting Cluster Slave Lina And App Rollback on Master Switch State"))
		.onEntryFrom(clusterSlaveRollbackLinaSnortOnMasterSwitchTrigger, clusterSwitchMasterCaseToDoRollbackActions)
		.onEntryFrom(failedLinaRollbackTriggerWithParams, clusterSwitchMasterCaseToDoRollbackActions,String.class,DeploymentStatus.class)
		.onEntryFrom(successTrigger, new Action() {
			@Override
			public void doIt() {
				clusterSwitchMasterCaseToDoRollbackActions.doAppConfigRollbackAfterLinaConfigRollback(1);
			}
		})
		.permit(gotoColdState, coldState)
		.permitReentry(successTrigger)
		.permitReentry(failedLinaRollbackTrigger)
		.ignore(peerNodeLeave)
		.ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
		.ignore(clusterAppSyncDoneFailureResponseTrigger);
	}

	protected void configureAppRollbackState() {
		stateMachineConfig.configure(appRollBackState)
				.onEntry(new DefaultEntryAction(
						"Entering Snort rollback state",
						appRollBackState.getStateName()))
				.onExit(new ActionImpl("Exiting Snort rollback state"))
				.onEntryFrom(applyAppConfigFailureWithDeploymentStatusAsParam, appRollbackActions,
						DeploymentStatus.class)
				.onEntryFrom(validateAppConfigFailureWithDeploymentStatusAsParam, appRollbackActions,
						DeploymentStatus.class)
				.onEntryFrom(clusterPkgArchiveFailureWithDeploymentStatusAsParam, appRollbackActions,
						DeploymentStatus.class)
				.onEntryFrom(rollBackAppWithDeploymentStatusAsParam, appRollbackActions, DeploymentStatus.class)
				.permit(successTrigger, cleanState)
				.permit(gotoClusterAppConfigRollback, clusterAppConfigRollbackState)
				.permit(clusterEndNotificationTrigger, clusterEndNotificationState)
				.permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState)
				.permit(failedTrigger, cleanState)
				.permit(gotoColdState,coldState)
				.ignore(peerNodeLeave)
				.ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
				.ignore(clusterAppSyncDoneFailureResponseTrigger)
				.ignore(clusterNodeStatusHoldFailure)
				.ignore(clusterNodeStatusHoldSuccess)
				;
	}
	
	protected void configureLinaFileCopyState() {
		stateMachineConfig
				.configure(linaConfigFileCopyState)
				.onEntry(
						new DefaultEntryAction(
								"Entering lina config file copy state",
								linaConfigFileCopyState.getStateName()))
				.onExit(new ActionImpl("Exiting lina config file copy state"))
				.onEntryFrom(applyAppConfigSuccessWithStartDeploymentAsParams, linaFileCopyActions,
						StartDeployment.class)
				.onEntryFrom(goToLinaFileCopyOnSlaveWithStringAsParams,new Action1<String>() {
					@Override
					public void doIt(String archivePath) {
						linaFileCopyActions.doIt(archivePath);					}
				},String.class)
				.onEntryFrom(clusterSlaveMoveToAppConfigRollbackWithStringAsParam,new Action1<String>() {
					@Override
					public void doIt(String archivePath) {
						linaFileCopyActions.rollbackLinaFileData(null);
						linaFileCopyActions.sendSlaveFileCopyRollbackDoneTrigger(archivePath);
					}
				},String.class)
				.onEntryFrom(clusterSlaveAppConfigFinalizeTriggerWithStringAsParam,new Action1<String>() {
					@Override
					public void doIt(String archivePath) {
						ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
						linaFileCopyActions.commitLinaFileData("");
						linaFileCopyActions.sendSlaveFileCopyCommitDoneTrigger(archivePath);
					}
				},String.class)
				.onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam,new Action1<String>() {
					@Override
					public void doIt(String errorResponseMessage) {
						linaFileCopyActions.handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(errorResponseMessage);
					}
				},String.class)
				.onEntryFrom(startupChecksumWithMapAsParam, new Action1<HashMapStringWrapper>() {
					@Override
					public void doIt(HashMapStringWrapper wrapper) {
					linaFileCopyActions.handleStartupCheckSumResponse(wrapper);
				}
				},HashMapStringWrapper.class)
				.permit(linaFileCopySuccess, linaConfigApplicationState)
				.permit(linaFileCopyFailure, linaRollBackState)
				.permit(clusterSlaveFileCopyFailureTrigger, appConfigApplicationState)
				.permit(clusterSlaveFileCopySuccessTrigger, appConfigApplicationState)
				.permit(clusterSlaveSnortAppConfigFinalizeTrigger, clusterAppConfigFinalizeState)
				.permit(clusterSlaveSnortAppConfigRollbackTrigger, clusterAppConfigRollbackState)
				.permit(sspRollbackAfterConfigFailureTrigger, sspRollbackState)
				.permit(clusterSspRollbackOnActiveTrigger, sspRollbackState)
				.permit(clusterActiveGoToDeploymentEndNotificationStateTrigger, clusterEndNotificationState)
				.permitReentry(startupChecksum)
				.ignore(clusterAppSyncDoneFailureResponseTrigger)
				.ignore(peerNodeLeave)
				;
	}

	protected void configureLinaConfigApplicationState() {
		stateMachineConfig
				.configure(linaConfigApplicationState)
				.onEntry(
						new DefaultEntryAction("Entering lina config application State",
								linaConfigApplicationState
										.getStateName()))
				.onExit(new ActionImpl("Exiting lina config application state"))
				.onEntryFrom(applyLinaFileCopySuccessWithStartDeploymentAsParams, linaConfigApplicationActions,
						StartDeployment.class)
				.onEntryFrom(successTriggerWithStringAsParam
						, new Action1<String>() {
							@Override
							public void doIt(String log) {
								linaConfigApplicationActions.gotoSwitchState(log);
							}
						}
						, String.class)
				.onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>() {
					@Override
					public void doIt(String errorResponseMessage) {
						linaConfigApplicationActions.handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(errorResponseMessage);
					}
				},String.class)
				.onEntryFrom(goToLinaConfigApplyState ,new Action1<String>() {
					@Override
					public void doIt(String triggerName) {
						if (EnumeratedTrigger.valueOf(triggerName)== EnumeratedTrigger.STANDBY_HA_MODE
								|| EnumeratedTrigger.valueOf(triggerName) == EnumeratedTrigger.CLUSTER_SLAVE_MODE) {
													
							if((ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT).getErrorMessage().equals(triggerName) || (ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT).getErrorMessage().equals(triggerName))
							{
								linaConfigApplicationActions.handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(triggerName);
							}
							else {
							linaConfigApplicationActions.handleStandBySlaveEventFromLina(triggerName);
								  
					   }
						} else {
							linaConfigApplicationActions.handleOtherEventFromLina();
						}

					}
				},String.class)
				.permit(failedTrigger, linaRollBackState)
				.permit(applyLinaConfigurationSuccess, switchState)
				.permit(gotoColdState, coldState)
				.permit(gotoColdStateDuringLinaApply, coldState)
				.permit(clusterActiveGoToDeploymentEndNotificationStateTrigger, clusterEndNotificationState)
				.permit(cleanStateTrigger, cleanState)
				.permit(clusterEndNotificationTrigger, clusterEndNotificationState)
				.permit(sspRollbackAfterConfigFailureTrigger, sspRollbackState)
				.permit(clusterSspRollbackOnActiveTrigger, sspRollbackState)
				.permit(sspRollbackAfterConfigFailureOnStandbyTrigger, sspRollbackState)
				.permitReentry(successTrigger)
				.permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
				.ignore(peerNodeLeave)
			.ignore(clusterAppSyncDoneFailureResponseTrigger)
			.ignore(clusterMsgDeliveryFailure)
			.ignore(clusterMsgDeliverySuccess)
			.ignore(clusterNodeStatusHoldFailure)
			.ignore(clusterNodeStatusHoldSuccess)
				;
	}

}
