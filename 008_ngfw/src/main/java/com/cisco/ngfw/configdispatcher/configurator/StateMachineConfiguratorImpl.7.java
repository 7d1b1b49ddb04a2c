package com.cisco.ngfw.configdispatcher.configurator;

import com.cisco.ngfw.configdispatcher.actions.ActionImpl;
import com.cisco.ngfw.configdispatcher.actions.AppConfigApplicationAction;
import com.cisco.ngfw.configdispatcher.actions.AppRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.CleanStateActions;
import com.cisco.ngfw.configdispatcher.actions.ColdStateActions;
import com.cisco.ngfw.configdispatcher.actions.DefaultEntryAction;
import com.cisco.ngfw.configdispatcher.actions.LinaConfigApplicationActions;
import com.cisco.ngfw.configdispatcher.actions.LinaFileCopyActions;
import com.cisco.ngfw.configdispatcher.actions.LinaRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.PrepareStateActions;
import com.cisco.ngfw.configdispatcher.actions.SwitchStateActions;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;

public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {
	private StateMachineConfig<FsmState, FsmTrigger> stateMachineConfig;
	private StateMachine<FsmState, FsmTrigger> stateMachine;
	private LinaCommunicatorInterface linaCommunicator;
	private CcmCommunicatorInterface ccmCommunicator;
	private AppCommunicatorInterface appCommunicator;

	private FsmState coldState;
	private FsmState singleDeviceInitState;
	private FsmState cleanState;
	private FsmState appRollBackState;
	private FsmState linaRollBackState;
	private FsmState switchState;
	private FsmState haActiveInitState;
	private FsmState haStandbyInitState;
	private FsmState clusterAppConfigFinalizeState;
	private FsmState clusterEndNotificationState;
	private FsmState clusterMasterInitState;
	private FsmState clusterSlaveInitState;
	private FsmState clusterSwitchMasterCaseToDoRollbackState;

	private ColdStateActions coldStateActions;
	private CleanStateActions cleanStateActions;
	private AppConfigApplicationAction appConfigApplicationAction;
	private LinaFileCopyActions linaFileCopyActions;
	private LinaConfigApplicationActions linaConfigApplicationActions;
	private PrepareStateActions prepareStateActions;
	private AppRollbackActions appRollbackActions;
	private LinaRollbackActions linaRollbackActions;
	private SwitchStateActions switchStateActions;

	private FsmTrigger successTrigger;
	private FsmTrigger failedTrigger;
	private FsmTrigger cleanStateTrigger;
	private FsmTrigger rollBackApp;
	private FsmTrigger switchAppSuccessTrigger;
	private FsmTrigger gotoActiveInitState;
	private FsmTrigger gotoStandbyInitState;
	private FsmTrigger gotoClusterMasterInitState;
	private FsmTrigger gotoClusterSlaveInitState;
	private FsmTrigger clusterNodeStatusHoldSuccess;
	private FsmTrigger clusterNodeStatusHoldFailure;
	private FsmTrigger clusterMsgDeliverySuccess;
	private FsmTrigger clusterMsgDeliveryFailure;
	private FsmTrigger clusterAppConfigFinalizeTrigger;
	private FsmTrigger clusterActiveGoToDeploymentEndNotificationStateTrigger;
	private FsmTrigger clusterEndNotificationTrigger;
	private FsmTrigger clusterStartConfigTrigger;
	private FsmTrigger clusterAppSyncDoneFailureResponseTrigger;
	private FsmTrigger failedLinaRollbackTrigger;
	private FsmTrigger gotoColdState;
	private FsmTrigger gotoSwitchState;
	private FsmTrigger peerNodeLeave;
	private FsmTrigger clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger;
	private FsmTrigger clusterSlaveRollbackLinaSnortOnMasterSwitchTrigger;
	private FsmTrigger clusterSspDeploySuccessTrigger;
	private FsmTrigger clusterSspDeployFailureTrigger;

	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> successSwitchAppTriggerWithDeploymentStatusAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> successTriggerWithDeploymentStatusAsParam;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> successTriggerWithStringAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> applyLinaConfigSuccessWithDeploymentStatusAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> failedTriggerWithDeploymentAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> cleanStateTriggerWithDeploymentStatusAsParam;

	private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliverySuccessWithStringPairAsParam;
	private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliveryFailureWithStringPairAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> clusterSlaveLinaRollbackTriggerWithDeploymentStatusAsParam;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam;
	private TriggerWithParameters2<String, DeploymentStatus, FsmState, FsmTrigger> failedLinaRollbackTriggerWithParams;
	private TriggerWithParameters2<EnumeratedStates, DeploymentStatus, FsmState, FsmTrigger> failedLinaFileCopyTriggerWithParams;

	protected void configureCleanState() {
		stateMachineConfig.configure(cleanState)
				.onEntry(new DefaultEntryAction("Entering Cleanup state", cleanState.getStateName()))
				.onExit(new ActionImpl("Exiting Cleanup state"))
				.onEntryFrom(cleanStateTriggerWithDeploymentStatusAsParam, cleanStateActions, DeploymentStatus.class)
				.onEntryFrom(successTriggerWithDeploymentStatusAsParam, cleanStateActions, DeploymentStatus.class)
				.onEntryFrom(successSwitchAppTriggerWithDeploymentStatusAsParam, cleanStateActions,
						DeploymentStatus.class)
				.onEntryFrom(failedTriggerWithDeploymentAsParam, cleanStateActions, DeploymentStatus.class)
				.permit(successTrigger, singleDeviceInitState).permit(gotoStandbyInitState, haStandbyInitState)
				.permit(gotoActiveInitState, haActiveInitState)
				.permit(gotoClusterMasterInitState, clusterMasterInitState)
				.permit(gotoClusterSlaveInitState, clusterSlaveInitState).permit(gotoColdState, coldState)
				.permit(clusterSlaveRollbackLinaSnortOnMasterSwitchTrigger, clusterSwitchMasterCaseToDoRollbackState)
				// Ignore the following events when received in state cleanState
				.ignore(clusterEndNotificationTrigger).ignore(peerNodeLeave)
				.ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
				.ignore(clusterAppSyncDoneFailureResponseTrigger).ignore(clusterSspDeployFailureTrigger)
				.ignore(clusterSspDeploySuccessTrigger).ignore(clusterNodeStatusHoldFailure)
				.ignore(clusterNodeStatusHoldSuccess);
	}

	protected void configureLinaRollbackState() {
		stateMachineConfig.configure(linaRollBackState)
				.onEntry(new DefaultEntryAction("Entering Lina config rollback state", linaRollBackState.getStateName()))
				.onExit(new ActionImpl("Exiting Lina config rollback state"))
				.onEntryFrom(failedLinaFileCopyTriggerWithParams, new Action2<EnumeratedStates, DeploymentStatus>() {
					@Override
					public void doIt(EnumeratedStates state, DeploymentStatus deploymentStatus) {
						linaRollbackActions.restoreFilesAndTriggerAppRollBack(deploymentStatus, state);
					}
				}, EnumeratedStates.class, DeploymentStatus.class)
				.onEntryFrom(failedTriggerWithDeploymentAsParam, linaRollbackActions, DeploymentStatus.class)
				.onEntryFrom(clusterSlaveLinaRollbackTriggerWithDeploymentStatusAsParam,
						new Action1<DeploymentStatus>() {
							@Override
							public void doIt(DeploymentStatus deploymentStatus) {
								ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
										.getClusteringDeploymentGlobalVars();
								clusteringDeploymentGlobalVars.setActiveLeftBeforeFinalize(true);
								linaRollbackActions.doIt(deploymentStatus);
								clusteringDeploymentGlobalVars.setActiveLeftBeforeFinalize(false);
							}
						}, DeploymentStatus.class)
				.onEntryFrom(successTrigger, linaRollbackActions)
				.onEntryFrom(failedLinaRollbackTriggerWithParams, linaRollbackActions, String.class,
						DeploymentStatus.class)
				.onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam,
						new Action1<String>() {
							@Override
							public void doIt(String errorResponseMessage) {
								linaRollbackActions.handleClusterHoldAbortAndTimeouts(errorResponseMessage);
							}
						}, String.class)
				.permit(rollBackApp, appRollBackState).permit(gotoColdState, coldState)
				.permit(cleanStateTrigger, cleanState)
				.permit(clusterEndNotificationTrigger, clusterEndNotificationState).permitReentry(successTrigger)
				.permitReentry(failedLinaRollbackTrigger)
				.permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
				.ignore(peerNodeLeave)
				// Ignore the following events when received in state linaRollbackState
				.ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger).ignore(clusterMsgDeliveryFailure)
				.ignore(clusterMsgDeliverySuccess).ignore(clusterAppSyncDoneFailureResponseTrigger);

	}

	protected void configureSwitchState() {
		Action1<StringPair> clusterMessageDeliveryAction = new Action1<StringPair>() {

			@Override
			public void doIt(StringPair sp) {
				switchStateActions.handleClusterMessageDeliveryOnSlave(sp);

			}
		};
		stateMachineConfig.configure(switchState)
				.onEntry(new DefaultEntryAction("Entering switch state", switchState.getStateName()))
				.onExit(new ActionImpl("Exiting switch state"))
				.onEntryFrom(applyLinaConfigSuccessWithDeploymentStatusAsParam, switchStateActions,
						DeploymentStatus.class)
				.onEntryFrom(failedTriggerWithDeploymentAsParam, new Action1<DeploymentStatus>() {
					@Override
					public void doIt(DeploymentStatus deploymentStatus) {
						switchStateActions.handleWrMemFailure(deploymentStatus);

					}
				}, DeploymentStatus.class).onEntryFrom(successTriggerWithStringAsParam, new Action1<String>() {
					@Override
					public void doIt(String writeMemLog) {
						linaFileCopyActions.commitLinaFileData(writeMemLog);
						DeploymentInfo.getDeploymentInfo().getDeploymentMode();
						switchStateActions.switchAppConfig(writeMemLog);
					}
				}, String.class)
				.onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam,
						new Action1<String>() {
							@Override
							public void doIt(String errorResponseMessage) {
								switchStateActions.handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(
										errorResponseMessage);
							}
						}, String.class)
				.onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, clusterMessageDeliveryAction,
						StringPair.class)
				.onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam, clusterMessageDeliveryAction,
						StringPair.class)
				.onEntryFrom(gotoSwitchState, switchStateActions).permit(cleanStateTrigger, cleanState)
				.permit(switchAppSuccessTrigger, cleanState)
				.permit(clusterAppConfigFinalizeTrigger, clusterAppConfigFinalizeState)
				.permit(clusterEndNotificationTrigger, clusterEndNotificationState)
				.permit(clusterActiveGoToDeploymentEndNotificationStateTrigger, clusterEndNotificationState)
				.permit(gotoColdState, coldState).permitReentry(successTrigger).permitReentry(failedTrigger)
				.permitReentry(clusterMsgDeliverySuccess).permitReentry(clusterMsgDeliveryFailure)
				.permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
				.ignore(peerNodeLeave)
				// Ignore the following events when received in state switchState.
				.ignore(clusterAppSyncDoneFailureResponseTrigger).ignore(clusterNodeStatusHoldFailure)
				.ignore(clusterNodeStatusHoldSuccess).ignore(clusterStartConfigTrigger);
	}

	public LinaCommunicatorInterface getLinaCommunicator() {
		return linaCommunicator;
	}

	public void setLinaCommunicator(LinaCommunicatorInterface linaCommunicator) {
		this.linaCommunicator = linaCommunicator;
	}

	public CcmCommunicatorInterface getCcmCommunicator() {
		return ccmCommunicator;
	}

	public void setCcmCommunicator(CcmCommunicatorInterface ccmCommunicator) {
		this.ccmCommunicator = ccmCommunicator;
	}

	public AppCommunicatorInterface getAppCommunicator() {
		return appCommunicator;
	}

	public PrepareStateActions getPrepareStateActions() {
		return prepareStateActions;
	}

	public void setPrepareStateActions(PrepareStateActions prepareStateActions) {
		this.prepareStateActions = prepareStateActions;
	}

	public void setAppCommunicator(AppCommunicatorInterface appCommunicator) {
		this.appCommunicator = appCommunicator;
	}

	protected StateMachine<FsmState, FsmTrigger> getStateMachine() {
		return stateMachine;
	}

	protected AppConfigApplicationAction getAppConfigApplicationAction() {
		return appConfigApplicationAction;
	}

	protected void setAppConfigApplicationAction(AppConfigApplicationAction appConfigApplicationAction) {
		this.appConfigApplicationAction = appConfigApplicationAction;
	}

	protected AppRollbackActions getAppRollbackActions() {
		return appRollbackActions;
	}

	protected void setAppRollbackActions(AppRollbackActions appRollbackActions) {
		this.appRollbackActions = appRollbackActions;
	}

	protected LinaRollbackActions getLinaRollbackActions() {
		return linaRollbackActions;
	}

	protected void setLinaRollbackActions(LinaRollbackActions linaRollbackActions) {
		this.linaRollbackActions = linaRollbackActions;
	}

	protected LinaConfigApplicationActions getLinaConfigApplicationActions() {
		return linaConfigApplicationActions;
	}

	protected void setLinaConfigApplicationActions(LinaConfigApplicationActions linaConfigApplicationActions) {
		this.linaConfigApplicationActions = linaConfigApplicationActions;
	}

	public ColdStateActions getColdStateActions() {
		return coldStateActions;
	}

	public LinaFileCopyActions getFileCopyActions() {
		return linaFileCopyActions;
	}
}
