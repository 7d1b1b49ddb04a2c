package com.cisco.ngfw.configdispatcher.configurator;

import com.cisco.ngfw.configdispatcher.actions.ActionImpl;
import com.cisco.ngfw.configdispatcher.actions.ClusterMasterInitStateActions;
import com.cisco.ngfw.configdispatcher.actions.ColdStateActions;
import com.cisco.ngfw.configdispatcher.actions.DefaultEntryAction;
import com.cisco.ngfw.configdispatcher.actions.HaActiveInitStateActions;
import com.cisco.ngfw.configdispatcher.actions.SaveSspContentStateAction;
import com.cisco.ngfw.configdispatcher.actions.SingleDeviceInitStateActions;
import com.cisco.ngfw.configdispatcher.actions.SspDeployStateAction;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.transitions.FsmTransition;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;

import org.apache.log4j.Logger;

public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {

	private static Logger logger = Logger.getLogger(StateMachineConfiguratorImpl.class);

	private StateMachineConfig<FsmState, FsmTrigger> stateMachineConfig;

	// FSM states
	private FsmState nopState;
	private FsmState coldState;
	private FsmState singleDeviceInitState;
	private FsmState cleanState;
	private FsmState appConfigApplicationState;
	private FsmState applyState;
	private FsmState linaConfigApplicationState;
	private FsmState appRollBackState;
	private FsmState linaRollBackState;
	private FsmState prepareState;
	private FsmState haActiveInitState;
	private FsmState haStandbyInitState;
	private FsmState clusterPrepareState;
	private FsmState clusterHoldLinaState;
	private FsmState clusterAppConfigRollbackState;
	private FsmState clusterEndNotificationState;
	private FsmState clusterReleaseLinaState;
	private FsmState clusterMasterInitState;
	private FsmState clusterSlaveInitState;
	private FsmState saveSspContentState;
	private FsmState sspDeployState;
	private FsmState sspRollbackState;
	private FsmState sendSspRollbackResponseState;

	// State actions
	private ColdStateActions coldStateActions;
	private SingleDeviceInitStateActions singleDeviceInitStateActions;
	private ClusterMasterInitStateActions clusterMasterInitStateActions;
	private SaveSspContentStateAction saveSspContentStateAction;
	private SspDeployStateAction sspDeployStateAction;

	private FsmTrigger successTrigger;
	private FsmTrigger failedTrigger;
	private FsmTrigger singleManagedModeTrigger;
	private FsmTrigger validateAppConfigurationFailure;
	private FsmTrigger applyDeviceConfig;
	private FsmTrigger prepareStateTrigger;
	private FsmTrigger sspDeployStateTrigger;
	private FsmTrigger sspDeplSuccessMvToFtdDeplTrigger;
	private FsmTrigger sspRollbackStateTrigger;
	private FsmTrigger sspRollbackAfterConfigFailureTrigger;
	private FsmTrigger initStateTrigger;
	private FsmTrigger cleanStateTrigger;
	private FsmTrigger activeHaMode;
	private FsmTrigger standbyHaMode;
	private FsmTrigger clusterMasterMode;
	private FsmTrigger clusterSlaveMode;
	private FsmTrigger clusterRegistrationSuccess;
	private FsmTrigger clusterRegistrationFail;
	private FsmTrigger gotoActiveInitState;
	private FsmTrigger gotoStandbyInitState;
	private FsmTrigger gotoClusterMasterInitState;
	private FsmTrigger gotoClusterSlaveInitState;
	private FsmTrigger clusterHoldLinaStateTrigger;
	private FsmTrigger clusterPrepareTrigger;
	private FsmTrigger clusterPkgUnArchiveFailure;
	private FsmTrigger clusterNodeStatusReleaseSuccess;
	private FsmTrigger clusterNodeStatusReleaseFailure;
	private FsmTrigger clusterMsgDeliverySuccess;
	private FsmTrigger clusterMsgDeliveryFailure;
	private FsmTrigger clusterAppUnArchiveFailure;
	private FsmTrigger clusterEndNotificationTrigger;
	private FsmTrigger clusterReleaseLinaStateTrigger;
	private FsmTrigger clusterSlavePrepareSuccess;
	private FsmTrigger clusterAppSyncDoneFailureResponseTrigger;
	private FsmTrigger gotoColdState;
	private FsmTrigger gotoColdStateWithDelay;
	private FsmTrigger peerNodeLeave;
	private FsmTrigger startupChecksum;
	private FsmTrigger clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger;
	private FsmTrigger haAvoidReverseConfigSyncTrigger;
	private FsmTrigger gotoColdStateDuringLinaApply;
	private FsmTrigger sspDeploySuccessWhenNewNodeJoinTrigger;

	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> applyDeviceConfigTriggerWithParams;
	private TriggerWithParameters1<FsmTransition, FsmState, FsmTrigger> successTriggerWithTransitionAsParam;
	private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> failedTriggerWithMapAsParams;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterRegistrationSuccessWithStringAsParam;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> saveSspContentStateTriggerWithParams;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> sspDeployStateTriggerWithParams;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> sspDeployWhenNewNodeJoinTriggerWithStringAsParam;

	/**
	 * Configure a master state with the given entry actions.
	 */
	private void configureMasterState(FsmState masterState, HaActiveInitStateActions actions) {
		stateMachineConfig.configure(masterState)
			.onEntry(new DefaultEntryAction("Entering " + masterState.getStateName(), masterState.getStateName()))
			.onExit(new ActionImpl("Exiting " + masterState.getStateName()))
			.onEntryFrom(applyDeviceConfigTriggerWithParams, actions, StartDeployment.class)
			.onEntryFrom(haAvoidReverseConfigSyncTrigger, new Action() {
				@Override
				public void doIt() {
					actions.handleAvoidReverseConfigTrigger();
				}
			})
			.onEntryFrom(clusterNodeStatusReleaseFailure, new Action() {
				@Override
				public void doIt() {
					logger.error("Cluster Release Lina action Failed");
				}
			})
			.permit(clusterHoldLinaStateTrigger, clusterHoldLinaState)
			.permit(gotoColdState, coldState)
			.permitReentry(applyDeviceConfig)
			.permitReentry(haAvoidReverseConfigSyncTrigger)

			.permitReentry(clusterNodeStatusReleaseFailure)

			.ignore(clusterNodeStatusReleaseSuccess)
			.ignore(successTrigger)
			.ignore(failedTrigger)
			.ignore(peerNodeLeave)
			.ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
			.ignore(clusterAppSyncDoneFailureResponseTrigger);
	}

	private void configureClusterMasterInitState() {
		configureMasterState(clusterMasterInitState, clusterMasterInitStateActions);
	}



	/**
	 * Configure the No Op state
	 */
	protected void configureNoOpState() {
		stateMachineConfig.configure(nopState)
		.onEntry(new DefaultEntryAction("Entering state NO-OP", nopState.getStateName()))
		.onExit(new ActionImpl("Exiting state NO-OP"))
		.permit(successTrigger, coldState);
	}

	/**
	 * Configure cold state
	 */
	protected void configureColdState() {

		stateMachineConfig.configure(coldState)
		.onEntry(new DefaultEntryAction("Entering Cold State", coldState.getStateName()))
		.onExit(new ActionImpl("Exiting Cold state"))
		.onEntryFrom(successTrigger, coldStateActions)
		.onEntryFrom(gotoColdState, coldStateActions)
		.onEntryFrom(failedTriggerWithMapAsParams, coldStateActions, HashMapStringWrapper.class)
		.onEntryFrom(singleManagedModeTrigger, new Action() {
			@Override
			public void doIt() {
				coldStateActions.handleDeploymentModeTrigger(singleManagedModeTrigger);
			}
		})
		.onEntryFrom(activeHaMode, new Action() {
			@Override
			public void doIt() {
				coldStateActions.handleDeploymentModeTrigger(activeHaMode);
			}
		})
		.onEntryFrom(standbyHaMode, new Action() {
			@Override
			public void doIt() {
				coldStateActions.handleDeploymentModeTrigger(standbyHaMode);
			}
		})
		.onEntryFrom(clusterMasterMode, new Action() {
			@Override
			public void doIt() {
				coldStateActions.handleDeploymentModeTrigger(clusterMasterMode);
			}
		})
		.onEntryFrom(clusterSlaveMode, new Action() {
			@Override
			public void doIt() {
				coldStateActions.handleDeploymentModeTrigger(clusterSlaveMode);
			}
		})
		.onEntryFrom(clusterRegistrationSuccessWithStringAsParam, new Action1<String>(){
			@Override
			public void doIt(String linaHaEventChannel) {
				coldStateActions.handleClusterRegistrationResponse(linaHaEventChannel);
			}
		}, String.class)
		.onEntryFrom(clusterRegistrationFail, new Action() {
			@Override
			public void doIt() {
				coldStateActions.registerForLinaClusteringEvents();
			}
		})
		.onEntryFrom(gotoColdStateDuringLinaApply, new Action() {
			@Override
			public void doIt() {
				coldStateActions.handleColdStateDuringLinaApply();
			}
		})
		.onEntryFrom(gotoColdStateWithDelay, new Action() {
			@Override
			public void doIt() {
				coldStateActions.handleColdStateWithDelay();
			}
		})
		.onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>() {
			@Override
			public void doIt(String errorResponseMessage) {
				coldStateActions.handleClusterHoldAbortAndTimeouts(errorResponseMessage);
			}
		}, String.class)
		.onEntryFrom(clusterNodeStatusReleaseFailure, new Action() {
			@Override
			public void doIt() {
				logger.error("Cluster Release Lina action Failed");
			}
		})
		.permit(gotoActiveInitState, haActiveInitState)
		.permit(gotoStandbyInitState, haStandbyInitState)
		.permit(gotoClusterMasterInitState, clusterMasterInitState)
		.permit(gotoClusterSlaveInitState, clusterSlaveInitState)
		.permit(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_LINA_CONFIGAPPLY_STATE), linaConfigApplicationState)
		.permit(initStateTrigger, singleDeviceInitState)
		.permit(clusterEndNotificationTrigger, clusterEndNotificationState)
		.permit(cleanStateTrigger, cleanState)
		
		.permitReentry(singleManagedModeTrigger)
		.permitReentry(activeHaMode)
		.permitReentry(gotoColdStateWithDelay)
		.permitReentry(standbyHaMode)
		.permitReentry(clusterMasterMode)
		.permitReentry(clusterSlaveMode)
		.permitReentry(clusterRegistrationSuccess)
		.permitReentry(clusterRegistrationFail)
		.permitReentry(failedTrigger)
		.permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
		.permitReentry(clusterNodeStatusReleaseFailure)

		.ignore(clusterNodeStatusReleaseSuccess)
		.ignore(clusterMsgDeliverySuccess)
		.ignore(clusterMsgDeliveryFailure)
		.ignore(peerNodeLeave)
		.ignore(clusterAppSyncDoneFailureResponseTrigger)
		.ignore(clusterAppUnArchiveFailure);
	}
	
	/**
	 * State machine configuration
	 * Configure single device init state
	 */
	protected void configureSingleDeviceInitState() {
		stateMachineConfig.configure(singleDeviceInitState)
		.onEntry(new DefaultEntryAction("Entering InitState", singleDeviceInitState.getStateName()))
		.onExit(new ActionImpl("Exiting Init State"))
		.onEntryFrom(applyDeviceConfigTriggerWithParams, singleDeviceInitStateActions, StartDeployment.class)
		.onEntryFrom(successTriggerWithTransitionAsParam, new Action1<FsmTransition>() {
			@Override
			public void doIt(FsmTransition transition) {
				if (transition.getSource() == coldState)
					logger.trace("Entering from cold state");
				else if (transition.getSource() == cleanState)
					logger.trace("Entering from clean state");
			}
		}, FsmTransition.class)
		.permit(prepareStateTrigger, prepareState)
		.permit(gotoColdState, coldState)
		.permitReentry(applyDeviceConfig)
		.ignore(peerNodeLeave)
		.ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
		.ignore(clusterAppSyncDoneFailureResponseTrigger);
	}


	/**
	 * State machine configuration
	 * SaveSspContentState configuration
	 */
	protected void configureSaveSspContentState() {
		stateMachineConfig.configure(saveSspContentState)
		.onEntry(new DefaultEntryAction("Entering SaveSspContentState", saveSspContentState.getStateName()))
		.onExit(new ActionImpl("Exiting SaveSspContent State"))
		.onEntryFrom(saveSspContentStateTriggerWithParams, saveSspContentStateAction, StartDeployment.class)
		.onEntryFrom(clusterMsgDeliverySuccess, new Action(){
			@Override
			public void doIt() {
				saveSspContentStateAction.goToCleanState();
			}
		})
		.onEntryFrom(clusterMsgDeliveryFailure, new Action(){
			@Override
			public void doIt() {
				saveSspContentStateAction.goToCleanState();
			}
		})

		.permit(gotoActiveInitState, haActiveInitState)
		.permit(gotoStandbyInitState, haStandbyInitState)
		.permit(gotoClusterMasterInitState, clusterMasterInitState)
		.permit(gotoClusterSlaveInitState, clusterSlaveInitState)
		.permit(initStateTrigger, singleDeviceInitState)
		.permit(gotoColdState, coldState)

		.permit(sspDeployStateTrigger, sspDeployState)
		.permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState)
		.permit(successTrigger, singleDeviceInitState)
		.permit(cleanStateTrigger, cleanState)

		.permitReentry(startupChecksum)
		.permitReentry(clusterMsgDeliverySuccess)
		.permitReentry(clusterMsgDeliveryFailure);

	}

	/**
	 * State machine configuration
	 * SspDeployState configuration
	 */
	protected void configureSspDeployState() {
		stateMachineConfig.configure(sspDeployState)
		.onEntry(new DefaultEntryAction("Entering SspDeployState", sspDeployState.getStateName()))
		.onExit(new ActionImpl("Exiting SspDeployState State"))
		.onEntryFrom(sspDeployStateTriggerWithParams, sspDeployStateAction, StartDeployment.class)
		.onEntryFrom(sspDeployWhenNewNodeJoinTriggerWithStringAsParam, new Action1<String>(){
			@Override
			public void doIt(String sspDBFileName) {
				sspDeployStateAction.handleSspDeployWhenNewNodeJoinsToCluster(sspDBFileName);
			}
		}, String.class)
		.onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>() {
			@Override
			public void doIt(String errorResponseMessage) {
				sspDeployStateAction.handleClusterHoldAbortAndTimeouts(errorResponseMessage);
			}
		}, String.class)

		.permit(gotoActiveInitState, haActiveInitState)
		.permit(gotoStandbyInitState, haStandbyInitState)
		.permit(gotoClusterMasterInitState, clusterMasterInitState)
		.permit(gotoClusterSlaveInitState, clusterSlaveInitState)
		.permit(initStateTrigger, singleDeviceInitState)
		.permit(gotoColdState, coldState)

		.permit(validateAppConfigurationFailure, appRollBackState)
		.permit(successTrigger, applyState)
		.permit(clusterPrepareTrigger, clusterPrepareState)
		.permit(clusterSlavePrepareSuccess, appConfigApplicationState)
		.permit(clusterPkgUnArchiveFailure, clusterAppConfigRollbackState)
		.permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState)
		.permit(sspRollbackAfterConfigFailureTrigger, sspRollbackState)
		.permit(sspRollbackStateTrigger, sspRollbackState)
		.permit(sspDeplSuccessMvToFtdDeplTrigger, prepareState)
		.permit(sspDeploySuccessWhenNewNodeJoinTrigger, prepareState)
		.permit(clusterEndNotificationTrigger, clusterEndNotificationState)
		.permit(cleanStateTrigger, cleanState)
		.permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
		.ignore(peerNodeLeave)
		.ignore(clusterAppSyncDoneFailureResponseTrigger);
	}

	/**
	 * State machine configuration
	 * SspRollbackState configuration
	 */
	protected void configureSspRollbackState() {
		stateMachineConfig.configure(sspRollbackState)
		.onEntry(new DefaultEntryAction("Entering SspRollbackState ", sspRollbackState.getStateName()))
		.onExit(new ActionImpl("Exiting SspRollbackState State"))
		.onEntryFrom(failedSspRollbackTriggerWithParams, sspRollbackStateAction, DeploymentStatus.class, ResponseTrigger.class)
		.onEntryFrom(sspRollbackStateTriggerWithParams, sspRollbackStateAction, DeploymentStatus.class)
		.onEntryFrom(clusterSspRollbackTriggerWithParams, new Action1<DeploymentStatus>() {
			@Override
			public void doIt(DeploymentStatus depStatus) {
				sspRollbackStateAction.rollbackSspAndSendResponse(depStatus);
			}
		}, DeploymentStatus.class)
		.onEntryFrom(clusterSspRollbackOnActiveTriggerWithParams, new Action2<DeploymentStatus, ResponseTrigger>() {
			@Override
			public void doIt(DeploymentStatus depStatus, ResponseTrigger nextTrigger) {
				sspRollbackStateAction.rollbackSspOnActive(depStatus, nextTrigger);
			}
		}, DeploymentStatus.class, ResponseTrigger.class)
		.onEntryFrom(clusterSspRollbackResponseReceviedTriggerWithStringAsParam, new Action1<String>() {
			@Override
			public void doIt(String responseJson) {
				sspRollbackStateAction.processClusterSspRollbackResponseFromStandBy(responseJson);
			}
		}, String.class)
		.onEntryFrom(sspRollbackAfterConfigFailureOnStandbyTriggerWithDepStatusAsParam, new Action1<DeploymentStatus>(){
			@Override
			public void doIt(DeploymentStatus depStatus) {
				sspRollbackStateAction.rollbackSspOnStandby(depStatus);
			}
		}, DeploymentStatus.class)
		.onEntryFrom(sspAppRollbackAfterActiveAppConfFailureTriggerWithParams, new Action1<DeploymentStatus>() {
			@Override
			public void doIt(DeploymentStatus depStat) {
				sspRollbackStateAction.processSspFtdHARollback(depStat);
			}
		}, DeploymentStatus.class)

		.permit(failedTrigger, linaRollBackState)
		.permit(linaFileCopyFailure, linaRollBackState)
		.permit(appFailedTrigger, prepareState)
		.permit(clusterSlaveAppConfigRollbackTrigger, clusterAppConfigRollbackState)
		.permit(clusterSlaveAppConfigRollbackTriggerForKp, clusterAppConfigRollbackState)
		.permit(applyAppConfigurationFailure, appRollBackState)
		.permit(validateAppConfigurationFailure, appRollBackState)
		.permit(rollBackApp, appRollBackState)
		.permit(cleanStateTrigger, cleanState)
		.permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState)
		.permit(sendSspRollbackResponseTrigger, sendSspRollbackResponseState)
		.permit(clusterPkgUnArchiveFailure, clusterAppConfigRollbackState)
		.permitReentry(clusterSspRollbackOnActiveTrigger)
		.permitReentry(clusterSspRollbackResponseReceviedTrigger)
		.ignore(peerNodeLeave)
		.ignore(clusterMsgDeliveryFailure)
		.ignore(clusterMsgDeliverySuccess);
	}

	
}
