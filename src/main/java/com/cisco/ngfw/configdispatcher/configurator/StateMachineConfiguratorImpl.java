/*
 * Builds the config dispatcher's state machine with stateless4j: the init methods fill the state,
 * action and trigger fields, configureStateMachine records for each state its entry handlers and
 * the triggers that lead elsewhere, re-enter it or are ignored, and a StateMachine is then made
 * over that config. A deployment runs from NOP to cold, into an init state for the device mode,
 * through hold or prepare, app config, lina file copy and lina apply to the switch, and ends in
 * clean. Failures branch to the app, lina, cluster app or ssp rollback states.
 */
package com.cisco.ngfw.configdispatcher.configurator;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.transitions.FsmTransition;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;
import com.cisco.ngfw.configdispatcher.actions.ActionImpl;
import com.cisco.ngfw.configdispatcher.actions.ClusterAppConfigApplyActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterAppConfigRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterEndNotificationActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterReleaseLinaStateActions;
import com.cisco.ngfw.configdispatcher.actions.DefaultEntryAction;
import com.cisco.ngfw.configdispatcher.states.FsmStateSingletonFactory;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.delegates.Action2;
import java.util.concurrent.BlockingDeque;
import com.cisco.ngfw.configdispatcher.actions.ClusterAppConfigFinalizeActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterHoldLinaStateActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterPrepareActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterStartAndReplicateNotificationActions;
import com.cisco.ngfw.configdispatcher.actions.HaStandbyInitStateActions;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import org.apache.log4j.Logger;
import com.cisco.ngfw.configdispatcher.actions.ClusterMasterInitStateActions;
import com.cisco.ngfw.configdispatcher.actions.ColdStateActions;
import com.cisco.ngfw.configdispatcher.actions.HaActiveInitStateActions;
import com.cisco.ngfw.configdispatcher.actions.SaveSspContentStateAction;
import com.cisco.ngfw.configdispatcher.actions.SingleDeviceInitStateActions;
import com.cisco.ngfw.configdispatcher.actions.SspDeployStateAction;
import com.cisco.ngfw.configdispatcher.actions.ClusterSspDeployStateActions;
import com.cisco.ngfw.configdispatcher.actions.PrepareStateActions;
import com.cisco.ngfw.configdispatcher.actions.SendSspRollbackResponseActions;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.actions.AppRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterSlaveWaitForLinaConfigApplyActions;
import com.cisco.ngfw.configdispatcher.actions.ClusterSwitchMasterCaseToDoRollbackActions;
import com.cisco.ngfw.configdispatcher.actions.LinaFileCopyActions;
import com.cisco.ngfw.configdispatcher.actions.SwitchStateActions;
import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.actions.AppConfigApplicationAction;
import com.cisco.ngfw.configdispatcher.actions.CleanStateActions;
import com.cisco.ngfw.configdispatcher.actions.LinaConfigApplicationActions;
import com.cisco.ngfw.configdispatcher.actions.LinaRollbackActions;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;

/*****************************************************************************
 * StateMachine uses this configurator to configure
 * its state, triggers, transitions and actions that
 * need to be taken during a transition.
 ****************************************************************************/
public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {

	/**
	 * initOneParameterTriggers wraps several of these plain triggers, so they must already hold
	 * their triggers when it runs; both builders call initTriggers first for that reason.
	 */
	private FsmTrigger getLinaConfigChecksumSuccess;
	private FsmTrigger prepareStateTrigger;
	private FsmTrigger saveSspContentTrigger;
	private FsmTrigger sspDeployStateTrigger;
	private FsmTrigger sspDeplSuccessMvToFtdDeplTrigger;
	private FsmTrigger sspRollbackStateTrigger;
	private FsmTrigger sspRollbackAfterConfigFailureTrigger;
	private FsmTrigger sspAppRollbackAfterActiveAppConfFailureTrigger;
	private FsmTrigger clusterSspRollbackTrigger;
	private FsmTrigger clusterSspRollbackOnActiveTrigger;
	private FsmTrigger sendSspRollbackResponseTrigger;
	private FsmTrigger appFailedTrigger;
	private FsmTrigger clusterHoldLinaStateTrigger;
	private FsmTrigger clusterReleaseLinaStateTrigger;
	private FsmTrigger clusterSspDeployStateTrigger;
	private FsmTrigger clusterSspDeploySuccessTrigger;
	private FsmTrigger clusterSspDeployFailureTrigger;
	private FsmTrigger clusterSspDeployRequestReceviedTrigger;
	private FsmTrigger sspDeployWhenNewNodeJoinTrigger;
	private FsmTrigger goToLinaFileCopyOnSlave;
	private FsmTrigger clusterSlaveSnortAppConfigFinalizeTrigger;
	private FsmTrigger clusterSlaveSnortAppConfigRollbackTrigger;
	private FsmTrigger clusterSspRollbackResponseReceviedTrigger;
	private FsmTrigger sspRollbackAfterConfigFailureOnStandbyTrigger;

	/**
	 * A TriggerWithParameters1 ties an underlying trigger to one argument type. permit,
	 * permitReentry and ignore act on underlying triggers, while onEntryFrom with a wrapper runs
	 * its handler, with the argument, only when that underlying trigger caused the entry.
	 */
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> applyDeviceConfigTriggerWithParams;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> applyAppConfigTriggerWithParams;
	private TriggerWithParameters1<FsmTransition, FsmState, FsmTrigger> successTriggerWithTransitionAsParam;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> getLinaConfigChecksumSuccesWithParam;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> prepareTriggerWithParams;
	private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> failedTriggerWithMapAsParams;
	/**
	 * Several wrappers share the SUCCESS trigger with different argument types; each state
	 * registers the one whose argument its handler needs, e.g. the clean state a DeploymentStatus
	 * and the switch state a String.
	 */
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> successTriggerWithStartDeploymentMessageAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> successSwitchAppTriggerWithDeploymentStatusAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> successTriggerWithDeploymentStatusAsParam;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> successTriggerWithStringAsParam;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> applyAppConfigSuccessWithStartDeploymentAsParams;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> applyLinaFileCopySuccessWithStartDeploymentAsParams;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> applyLinaConfigSuccessWithDeploymentStatusAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> failedTriggerWithDeploymentAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> rollBackAppWithDeploymentStatusAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> applyAppConfigFailureWithDeploymentStatusAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> validateAppConfigFailureWithDeploymentStatusAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> cleanStateTriggerWithDeploymentStatusAsParam;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> clusterHoldLinaTriggerWithStartDeploymentAsParams;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> appSyncDoneRequestForLinaTriggerWithStartDeploymentAsParams;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterRegistrationSuccessWithStringAsParam;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> clusterPrepareTriggerWithStartDeploymentAsParam;
	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> clusterPkgArchiveFailureWithDeploymentStatusAsParam;

	// Creates the triggers that carry one or two parameters into the state machine's transitions.
	private void initOneParameterTriggers() {
		// FAILURE is wrapped twice: with a HashMapStringWrapper for the cold and prepare states
		// and with a DeploymentStatus for the clean, lina rollback and switch states.
		failedTriggerWithMapAsParams = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), HashMapStringWrapper.class);

		failedTriggerWithDeploymentAsParam = new TriggerWithParameters1<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), DeploymentStatus.class);

		failedLinaRollbackTriggerWithParams = new TriggerWithParameters2<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_LINA_FAILURE), String.class, DeploymentStatus.class);

		// The arguments come in the order state, then status; the lina rollback handler passes
		// them to restoreFilesAndTriggerAppRollBack as status, then state.
		failedLinaFileCopyTriggerWithParams = new TriggerWithParameters2<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_FILE_COPY_FAILURE), EnumeratedStates.class, DeploymentStatus.class);

		applyAppConfigTriggerWithParams = new TriggerWithParameters1<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIGURATION), StartDeployment.class);


		// From here on several wrappers take a plain trigger field rather than a factory trigger,
		// e.g. saveSspContentTrigger, so that field's value at this moment is what gets wrapped.
		saveSspContentStateTriggerWithParams = new TriggerWithParameters1<>
				(saveSspContentTrigger, StartDeployment.class);

		sspDeployStateTriggerWithParams = new TriggerWithParameters1<>
				(sspDeployStateTrigger, StartDeployment.class);

		sspDeplSuccessMvToFtdDeplTriggerWithStartDeplParam = new TriggerWithParameters1<>
				(sspDeplSuccessMvToFtdDeplTrigger, StartDeployment.class);

		sspRollbackStateTriggerWithParams = new TriggerWithParameters1<>
				(sspRollbackStateTrigger, DeploymentStatus.class);

		sspRollbackAfterConfigFailureOnStandbyTriggerWithDepStatusAsParam = new TriggerWithParameters1<>
				(sspRollbackAfterConfigFailureOnStandbyTrigger, DeploymentStatus.class);

		// Wraps sspRollbackAfterConfigFailureTrigger with a DeploymentStatus and a
		// ResponseTrigger; the ssp rollback state passes both to its action object.
		failedSspRollbackTriggerWithParams = new TriggerWithParameters2<>
				(sspRollbackAfterConfigFailureTrigger, DeploymentStatus.class, ResponseTrigger.class);

		// The ResponseTrigger reaches rollbackSspOnActive as nextTrigger.
		clusterSspRollbackOnActiveTriggerWithParams = new TriggerWithParameters2<>
				(clusterSspRollbackOnActiveTrigger, DeploymentStatus.class, ResponseTrigger.class);

		sspAppRollbackAfterActiveAppConfFailureTriggerWithParams = new TriggerWithParameters1<>
				(sspAppRollbackAfterActiveAppConfFailureTrigger, DeploymentStatus.class);

		clusterSspRollbackTriggerWithParams = new TriggerWithParameters1<>
				(clusterSspRollbackTrigger, DeploymentStatus.class);

		appFailedTriggerWithMapAsParams = new TriggerWithParameters1<>
				(appFailedTrigger, HashMapStringWrapper.class);

		// Used only by the single device init state, which reads the transition's source to log
		// where it came from.
		successTriggerWithTransitionAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS), FsmTransition.class);

		successTriggerWithStartDeploymentMessageAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS), StartDeployment.class);

		successSwitchAppTriggerWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SWITCH_APP_SUCCESS), DeploymentStatus.class);

		successTriggerWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS), DeploymentStatus.class);

		applyDeviceConfigTriggerWithParams = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_DEVICE_CONFIGURATION), StartDeployment.class);

		// Carries the checksum string into the prepare state's checksum and package validity test.
		getLinaConfigChecksumSuccesWithParam = new TriggerWithParameters1<>(getLinaConfigChecksumSuccess, String.class);

		prepareTriggerWithParams = new TriggerWithParameters1<>(prepareStateTrigger, StartDeployment.class);
		
		applyAppConfigSuccessWithStartDeploymentAsParams = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIG_APPLICATION_SUCCESS), StartDeployment.class);

		applyLinaFileCopySuccessWithStartDeploymentAsParams = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_CONFIG_FILE_COPY_SUCCESS), StartDeployment.class);

		applyLinaConfigSuccessWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_CONFIG_APPLICATION_SUCCESS), DeploymentStatus.class);

		rollBackAppWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_APP), DeploymentStatus.class);

		applyAppConfigFailureWithDeploymentStatusAsParam = new TriggerWithParameters1<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIG_APPLICATION_FAILURE), DeploymentStatus.class);

		validateAppConfigFailureWithDeploymentStatusAsParam = new TriggerWithParameters1<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.VALIDATE_APP_CONFIG_APPLICATION_FAILURE), DeploymentStatus.class);

		cleanStateTriggerWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class);

		successTriggerWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS), String.class);

		appSyncDoneRequestForLinaTriggerWithStartDeploymentAsParams = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SEND_CLUSTER_APP_SYNC_DONE_TO_LINA), StartDeployment.class);

		clusterHoldLinaTriggerWithStartDeploymentAsParams = new TriggerWithParameters1<>
			(clusterHoldLinaStateTrigger, StartDeployment.class);

		clusterReleaseLinaTriggerWithDeploymentStatusAsParams = new TriggerWithParameters1<>
			(clusterReleaseLinaStateTrigger, DeploymentStatus.class);

		clusterRegistrationSuccessWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_REGISTRATION_SUCCESS), String.class);

		clusterPrepareTriggerWithStartDeploymentAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PREPARE), StartDeployment.class);
		
		clusterPkgArchiveFailureWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_ARCHIVE_FAILURE), DeploymentStatus.class);
		
		clusterStartNotificationTriggerWithMapAsParam = new TriggerWithParameters1<>
			 (FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_START_NOTIFICATION), HashMapStringWrapper.class);

		// Delivery reports carry a StringPair; most cluster states register handlers for both
		// outcomes, while a few states take the plain trigger and get no pair.
		clusterMsgDeliverySuccessWithStringPairAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_MESSAGE_DELIVERY_SUCCESS), StringPair.class);

		clusterMsgDeliveryFailureWithStringPairAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_MESSAGE_DELIVERY_FAILURE), StringPair.class);

		clusterfileCopyFailureWithMapAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_FILE_COPY_FAILURE), HashMapStringWrapper.class);
		
		clusterAppUnArchiveFailureWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SLAVE_UNARCHIVE_FAILURE), String.class);
		
		clusterAppSyncDoneFailureResponseWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_SYNC_DONE_RESPONSE_FAILURE), String.class);
		
		clusterAppConfigApplyTriggerWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER), String.class);
		
		clusterAppConfigFailureWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SYNC_FAILURE), String.class);
		
		clusterAppConfigSuccessWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SYNC_SUCCESS), String.class);
		
		clusterAppConfigFinalizeTriggerWithMapAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_FINALIZE_TRIGGER), HashMapStringWrapper.class);
		
		clusterSlaveAppConfigFinalizeTriggerWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_FINALIZE_TRIGGER), String.class);
		
		clusterAppConfigFinalizeFailureWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SWITCH_FAILURE), String.class);
		
		clusterAppConfigFinalizeSuccessWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SWITCH_SUCCESS), String.class);
		
		clusterSlaveAppConfigRollbackTriggerWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_ROLLBACK_TRIGGER), String.class);
		
		clusterSlaveMoveToAppConfigRollbackWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_MOVETO_APP_ROLLBACK), String.class);
		
		clusterEndNotificationWithMapAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION), HashMapStringWrapper.class);
		
		clusterActiveEndNotificationTriggerWithMapAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE), HashMapStringWrapper.class);
		
		clusterAppConfigRollbackTriggerWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_TRIGGER), DeploymentStatus.class);
		
		clusterAppConfigRollbackResponseSuccessWithMapAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_SUCESS), HashMapStringWrapper.class);

		clusterAppConfigRollbackResponseFailureWithMapAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_ROLLBACK_FAILURE), HashMapStringWrapper.class);
		
		gotoClusterSlavePrepareTriggerWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_SLAVE_PREPARE_STATE), String.class);
		
		clusterSlavePrepareSuccessWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_PREPARE_SUCCESS), String.class);
		
		peerNodeLeaveWithStringAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.PEER_NODE_LEFT), String.class);
		
		startupChecksumWithMapAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.STARTUP_CHECKSUM), HashMapStringWrapper.class);

		clusterSlaveLinaRollbackTriggerWithDeploymentStatusAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_LINA_ROLLBACK), DeploymentStatus.class);

		// Carries an error message; nearly every state either handles or ignores this trigger, so
		// a hold timeout, hold abort or app sync timeout is accepted at almost any point of a
		// deployment.
		clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class);

		// Its String is either a hold error message or an EnumeratedTrigger name; the lina config
		// application state branches on which of them it is.
		goToLinaConfigApplyState = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_LINA_CONFIGAPPLY_STATE), String.class);

		clusterSspDeployStateTriggerWithParams = new TriggerWithParameters1<>
				(clusterSspDeployStateTrigger, StartDeployment.class);

		clusterSspDeploySuccessTriggerWithParams = new TriggerWithParameters1<>
				(clusterSspDeploySuccessTrigger, String.class);

		clusterSspDeployFailureTriggerWithParams = new TriggerWithParameters1<>
				(clusterSspDeployFailureTrigger, String.class);

		clusterSspDeployRequestReceviedTriggerWithStartDeploymentAsParam = new TriggerWithParameters1<>
			(clusterSspDeployRequestReceviedTrigger, StartDeployment.class);

		sendSspRollbackResponseTriggerWithParams = new TriggerWithParameters2<>
			(sendSspRollbackResponseTrigger, DeploymentStatus.class, RestRequest.class);

		sspDeployWhenNewNodeJoinTriggerWithStringAsParam = new TriggerWithParameters1<>
			(sspDeployWhenNewNodeJoinTrigger, String.class);

		goToLinaFileCopyOnSlaveWithStringAsParams = new TriggerWithParameters1<>
			(goToLinaFileCopyOnSlave, String.class);

		clusterSlaveSnortAppConfigFinalizeTriggerWithStringAsParam = new TriggerWithParameters1<>
			(clusterSlaveSnortAppConfigFinalizeTrigger, String.class);

		clusterSlaveSnortAppConfigRollbackTriggerWithStringAsParam = new TriggerWithParameters1<>
			(clusterSlaveSnortAppConfigRollbackTrigger, String.class);

		// The _FOR_KP triggers carry a second String, a transaction id, beside the archive file or
		// node id of their one-String forms.
		clusterSlaveAppConfigRollbackTriggerWithTwoStringAsParam = new TriggerWithParameters2<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_ROLLBACK_TRIGGER_FOR_KP), String.class, String.class);

		clusterAppConfigApplyTriggerWithTwoStringAsParam = new TriggerWithParameters2<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER_FOR_KP), String.class, String.class);

		clusterSspRollbackResponseReceviedTriggerWithStringAsParam = new TriggerWithParameters1<>
			(clusterSspRollbackResponseReceviedTrigger, String.class);
	}

    /**
     * Replaced by resetStateMachine; the configure methods write into whichever instance is
     * current.
     */
    private StateMachineConfig<FsmState, FsmTrigger> stateMachineConfig;

    /**
     * The machine last built by initStateMachine or recoverStateMachine.
     */
    private StateMachine<FsmState, FsmTrigger> stateMachine;

    /**
     * Queue of ResponseTrigger values; resetStateMachine empties it.
     */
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
        // Drops every queued ResponseTrigger first, so none left from the old run reaches the new
        // machine.
        deque.clear();
        // A new config, so the configure calls that follow start from unconfigured states instead
        // of adding a second set of handlers and transitions to the old ones.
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
        // Same order as initStateMachine: states, actions and triggers must exist before
        // configureStateMachine reads the fields, and plain triggers before the wrappers built on
        // them.
        initFsmState();
        initActions();
        initTriggers();
        initOneParameterTriggers();
        configureStateMachine();
        // The machine starts in recoverState without running its entry actions; that state's
        // handlers run only on later transitions into it.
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

        // NOP permits only success, which leads to the cold state.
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
        // Each configure call above sets up a different state, and a permit stores its destination
        // state object, so a state can be named as a destination before it is configured; the call
        // order only groups them.
        return stateMachineConfig;
    }



    /**
     * State to perform app configuration rollback.
     */
    private void configureClusterAppRollbackState() {
        // Entered through clusterPkgUnArchiveFailure from ssp deploy, prepare and ssp rollback,
        // through clusterSlaveApplyAppConfigFailure from app config application, and through the
        // slave rollback triggers. Most triggers re-enter, so each report runs the exit and entry
        // logging again and then its own handler; only end notification, clean, cold and
        // clusterSlaveLinaRollbackTrigger lead out.
        stateMachineConfig.configure(clusterAppConfigRollbackState)
                .onEntry(new DefaultEntryAction("Entering cluster app config rollback state",
                                                clusterAppConfigRollbackState.getStateName()))
                .onExit(new ActionImpl("Exiting cluster app config rollback state"))
                .onEntryFrom(clusterAppConfigRollbackTriggerWithDeploymentStatusAsParam, clusterAppConfigRollBackActions,
                             DeploymentStatus.class)
                .onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam,
                             new Action1<StringPair>() {
                                 // Every handler here calls the same
                                 // clusterAppConfigRollBackActions object, so whatever a rollback
                                 // keeps between responses stays with that object across
                                 // re-entries.
                                 public void doIt(final StringPair sp) {
                                     clusterAppConfigRollBackActions.handleMessageDeliveryConfirmation(sp);
                                 }
                             },
                             StringPair.class)
                .onEntryFrom(clusterAppConfigRollbackResponseSuccessWithMapAsParam,
                             new Action1<HashMapStringWrapper>() {
                                 public void doIt(final HashMapStringWrapper wrapper) {
                                     // Success and failure responses reach one method, told apart
                                     // by the boolean.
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
                        // These two triggers carry no argument, so their handlers take nothing
                        // from the trigger.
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
                        // transactionId is not passed on, so the KP form takes the same path as
                        // the one-String form.
                        clusterAppConfigRollBackActions.handleClusterSlaveRollbackAppRequest(ArchiveFileName);
                    }
                }, String.class, String.class)
                .onEntryFrom(clusterSlaveSnortAppConfigRollbackTriggerWithStringAsParam, new Action1<String>() {
                    public void doIt(String ArchiveFileName) {
                        // The snort form arrives from the lina config file copy state and has a
                        // handler of its own.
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
                        // A departed node's id goes to the same method that handles rollback
                        // responses, not to a separate leave handler.
                        clusterAppConfigRollBackActions.handleClusterAppRollbackSuccessAndFailureResponses(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam,
                        new Action1<String>() {
                    public void doIt(String errorResponseMessage) {
                        // Hold timeout, hold abort and app sync timeout reach the rollback as
                        // their error text and keep it in this state.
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
        // Both end-notification wrappers run the same action object with their map. Once here,
        // late reports of earlier phases (failure, peer leave, prepare, file copy results, app
        // sync done failure) are ignored, and the only ways on are release lina and clean.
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
                        // Delivery reports of the end notification re-enter this state and hand
                        // their pair to the action object.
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
                        // A hold timeout here goes to handleClusterHoldTimeout, and re-enters
                        // rather than leaving.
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
        // Release success and failure re-enter so their handlers run; the clean trigger is the
        // only way out, so leaving depends on a handler firing it. Late timeouts, peer leave and
        // end notification triggers are ignored.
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
                        // Entered through clusterEndNotificationTrigger from the cluster app
                        // config apply state, which skips the end notification state; the release
                        // request is then sent from here.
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
        // On the master, a successful apply moves to lina file copy, a rollback to app rollback,
        // and end notification either to the end notification state or straight to release lina.
        // Per-node results, delivery reports, peer leave and timeouts re-enter, each handing one
        // report to the action object.
        stateMachineConfig.configure(clusterAppConfigApplyState)
                .onEntry(new DefaultEntryAction("Entering Cluster App Config Application State",
                                                clusterAppConfigApplyState.getStateName()))
                .onExit(new ActionImpl("Exiting Cluster App Config Application State"))
                .onEntryFrom(clusterAppConfigApplyTriggerWithStringAsParam, clusterAppConfigApplyActions,
                             String.class)
                .onEntryFrom(clusterAppConfigApplyTriggerWithTwoStringAsParam, new Action2<String, String>() {
                    public void doIt(final String nodeId, final String transactionId) {
                        // The KP form passes nodeId and transactionId to a separate send method.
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
                        // A peer leaving during the apply is reported by its node id; handling it
                        // keeps the machine in this state.
                        clusterAppConfigApplyActions.handlePeerNodeLeave(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterAppSyncDoneFailureResponseWithStringAsParam, new Action1<String>() {
                    public void doIt(String responseStatusCode) {
                        // The String is the response status code from lina.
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
                        // An end notification from the standby arrives as a plain trigger and
                        // re-enters; moving on uses the other end-notification triggers.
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

    private static Logger logger = Logger.getLogger(StateMachineConfiguratorImpl.class);

    private FsmState appConfigApplicationState;

    private FsmState prepareState;

    private FsmState haStandbyInitState;

    private FsmState clusterPrepareState;

    private FsmState clusterHoldLinaState;

    private FsmState clusterStartAndReplicateNotificationState;

    private FsmState clusterAppConfigFinalizeState;

    private FsmState clusterSlaveInitState;

    private FsmState sspRollbackState;

    private FsmState clusterSspDeployState;


    private ClusterPrepareActions clusterPrepareActions;

    private ClusterHoldLinaStateActions clusterHoldLinaStateActions;

    private ClusterStartAndReplicateNotificationActions clusterStartAndReplicateNotificationActions;

    private ClusterAppConfigFinalizeActions clusterAppConfigFinalizeActions;

    private HaStandbyInitStateActions haStandbyInitStateActions;


    private FsmTrigger applyAppConfigTrigger;

    private FsmTrigger clusterPkgArchiveFailure;

    private FsmTrigger clusterStartAndReplicateNotificationTrigger;

    private FsmTrigger clusterAppConfigApplyTrigger;

    private FsmTrigger clusterAppConfigApplyTriggerForKp;

    private FsmTrigger clusterAppConfigFinalizeSuccess;

    private FsmTrigger clusterAppConfigFinalizeFailure;

    private FsmTrigger startupChecksum;

    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> clusterStartNotificationTriggerWithMapAsParam;

    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> clusterfileCopyFailureWithMapAsParam;

    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> clusterAppConfigFinalizeTriggerWithMapAsParam;

    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterAppConfigFinalizeSuccessWithStringAsParam;

    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterAppConfigFinalizeFailureWithStringAsParam;

    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> startupChecksumWithMapAsParam;

    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterSlaveSnortAppConfigFinalizeTriggerWithStringAsParam;

    private void configureClusterAppConfigFinalizeState() {
        // Entered from the switch state through clusterAppConfigFinalizeTrigger or from lina file
        // copy through clusterSlaveSnortAppConfigFinalizeTrigger. Finalize results, delivery
        // reports, end notification, startup checksum and peer leave re-enter; it leads out to end
        // notification, clean or cold, and late hold results are ignored.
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
                        // A slave's snort finalize leads to the app switch for that node id.
                        clusterAppConfigFinalizeActions.handleClusterSlaveAppSwitch(nodeId);
                    }
                }, String.class).
                onEntryFrom(clusterEndNotificationTrigger, new Action() {
                    public void doIt(){
                        // End notification from the active re-enters here rather than leaving, so
                        // finalize handling continues in this state.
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
                        // The startup checksum response comes as a key and value map for the
                        // action object.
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
        // Master init states permit only this and cold, so every master deployment passes through
        // the hold. Its entry uses ActionImpl rather than DefaultEntryAction, so no state name
        // goes with the entry log. Hold success and failure re-enter; prepare and cluster prepare
        // are the ways on.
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
                // Hold abort and timeouts go to the hold action's own handler and re-enter this
                // state.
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
             // Entered with a map from cluster prepare; the delivery report of the start
             // notification starts replication, and copy success then moves on to an app config
             // state, or else to app rollback, end notification, ssp deploy, clean or cold.
             stateMachineConfig.configure(clusterStartAndReplicateNotificationState).
                     onEntry(new DefaultEntryAction("Entering Start Deployment Notification and File Replication State", clusterStartAndReplicateNotificationState.getStateName())).
                     onExit(new ActionImpl("Exiting Start Deployment Notification and File Replication State")).
                     onEntryFrom(clusterStartNotificationTriggerWithMapAsParam, clusterStartAndReplicateNotificationActions, HashMapStringWrapper.class).
                     onEntryFrom(clusterMsgDeliverySuccessWithStringPairAsParam, new Action1<StringPair>() {
                         @Override
                         public void doIt(StringPair sp) {
                             // The property is read twice, once for the log and once for the
                             // decision, and only the exact text "true" selects rsync; when the
                             // property is unset the default "false" selects the per-node file
                             // copy.
                             logger.debug("Rsync based File Transfer Enabled:" +
                                     NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
                             if (NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")) {
                                 // Status 0 means rsync is ready; any other value fails the
                                 // replication.
                                 int status = RsyncUtil.checkAndInitRSynch();
                                 // Permissions are set before the status is checked, so the
                                 // archive becomes 644 even when rsync is not ready.
                                 FileOperations.changeFilePermissions(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME, "644");
                                 if (status == 0) {
                                     clusterStartAndReplicateNotificationActions.gotoNextState();
                                 } else {
                                     logger.error("Rsynch service is expected to be up and running. Failing this deploy flow if its not Force Break HA");
                                     // No map is passed, so the failure handler receives null.
                                     clusterStartAndReplicateNotificationActions.handleClusterFileReplicationFailure(null);
                                 }
                             } else {
                                 // Without rsync, the delivery pair goes to the per-node copy.
                                 clusterStartAndReplicateNotificationActions.doFileCopyToSlaveNodes(sp);
                             }
                         }
                     }, StringPair.class).
                     onEntryFrom(clusterFileCopySuccess, new Action() {
                         public void doIt() {
                             // A copy success carries no payload.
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
        // Entered with the StartDeployment. clusterAppConfigSuccess fired here goes straight to
        // the cluster app config apply state and clusterPkgArchiveFailure to app rollback, where
        // the handlers registered for those triggers run. Stray delivery success and hold failure
        // are ignored.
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
        // HA standby and cluster slave share configureSlaveState; only the state and its action
        // object differ.
        configureSlaveState(haStandbyInitState, haStandbyInitStateActions);
    }


    private void configureClusterSlaveInitState() {
        configureSlaveState(clusterSlaveInitState, clusterSlaveInitStateActions);
    }


    private void configureSlaveState (final FsmState slaveState, final HaStandbyInitStateActions action) {
            // A slave waits for the master's requests and mostly re-enters, leaving only to
            // prepare (slave prepare or ssp deploy request), ssp rollback, clean or cold. Triggers
            // handled elsewhere, such as applyDeviceConfig and lina checksum success, are ignored.
            stateMachineConfig.configure(slaveState).
                onEntry(new DefaultEntryAction("Entering " + slaveState.getStateName(), slaveState.getStateName())).
                onExit(new ActionImpl("Exiting " + slaveState.getStateName())).
                onEntryFrom(clusterAppConfigApplyTriggerWithStringAsParam, action, String.class).
                onEntryFrom(clusterAppConfigApplyTriggerWithTwoStringAsParam, new Action2<String, String>(){
                    @Override
                    public void doIt(String archiveFile, String transactionId) {
                        // archiveFile and transactionId of the KP form go to their own handler.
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
                        // gotoSwitchState re-enters here instead of leading to the switch state;
                        // its handler deals with the bootstrap lina config sync done message.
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
                        // Delivery failure goes to the same handler as success, with its
                        // StringPair.
                        action.handleMsgDeliveryConfirmation(sp);
                    }
                }, StringPair.class).
                onEntryFrom(clusterSlaveApplyAppConfigSuccess, new Action(){
                    public void doIt(){
                       // An app config success here skips app sync and sends the slave app config
                       // notification.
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
        // HA active and cluster master share configureMasterState; only the state and its action
        // object differ.
        configureMasterState(haActiveInitState, haActiveInitStateActions);
    }


	// FSM states
	private FsmState nopState;

	private FsmState singleDeviceInitState;

	private FsmState applyState;

	private FsmState linaConfigApplicationState;

	private FsmState haActiveInitState;

	private FsmState clusterMasterInitState;

	private FsmState saveSspContentState;

	private FsmState sspDeployState;

	private FsmState sendSspRollbackResponseState;


	// State actions
	private ColdStateActions coldStateActions;

	private SingleDeviceInitStateActions singleDeviceInitStateActions;

	private ClusterMasterInitStateActions clusterMasterInitStateActions;

	private SaveSspContentStateAction saveSspContentStateAction;

	private SspDeployStateAction sspDeployStateAction;


	private FsmTrigger successTrigger;

	private FsmTrigger singleManagedModeTrigger;

	private FsmTrigger validateAppConfigurationFailure;

	private FsmTrigger applyDeviceConfig;

	private FsmTrigger initStateTrigger;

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

	private FsmTrigger clusterSlavePrepareSuccess;

	private FsmTrigger gotoColdStateWithDelay;

	private FsmTrigger haAvoidReverseConfigSyncTrigger;

	private FsmTrigger gotoColdStateDuringLinaApply;

	private FsmTrigger sspDeploySuccessWhenNewNodeJoinTrigger;

	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> saveSspContentStateTriggerWithParams;

	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> sspDeployStateTriggerWithParams;

	private TriggerWithParameters1<String, FsmState, FsmTrigger> sspDeployWhenNewNodeJoinTriggerWithStringAsParam;


	/**
	 * Configure a master state with the given entry actions.
	 */
	private void configureMasterState(FsmState masterState, HaActiveInitStateActions actions) {
		// applyDeviceConfig with a StartDeployment starts the actions and re-enters; hold lina and
		// cold are the only ways out, and success, failure, peer leave and timeouts are ignored
		// here.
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
					// A release failure seen here is only logged, and it re-enters the state.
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
		// The starting state of initStateMachine; any trigger but success goes to the machine's
		// unhandled-trigger action.
		stateMachineConfig.configure(nopState)
		.onEntry(new DefaultEntryAction("Entering state NO-OP", nopState.getStateName()))
		.onExit(new ActionImpl("Exiting state NO-OP"))
		.permit(successTrigger, coldState);
	}


	/**
	 * Configure cold state
	 */
	protected void configureColdState() {

		// Entry by success, gotoColdState or a failure map runs coldStateActions itself. Mode,
		// registration and failure triggers re-enter; the goto init triggers, initStateTrigger,
		// clean, end notification and lina config apply lead out, the last one taken straight from
		// the factory rather than a field.
		stateMachineConfig.configure(coldState)
		.onEntry(new DefaultEntryAction("Entering Cold State", coldState.getStateName()))
		.onExit(new ActionImpl("Exiting Cold state"))
		.onEntryFrom(successTrigger, coldStateActions)
		.onEntryFrom(gotoColdState, coldStateActions)
		.onEntryFrom(failedTriggerWithMapAsParams, coldStateActions, HashMapStringWrapper.class)
		.onEntryFrom(singleManagedModeTrigger, new Action() {
			@Override
			public void doIt() {
				// Each mode handler passes its own trigger, so one method tells the five modes
				// apart by the trigger it receives.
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
				// The String is the lina HA event channel from the registration response.
				coldStateActions.handleClusterRegistrationResponse(linaHaEventChannel);
			}
		}, String.class)
		.onEntryFrom(clusterRegistrationFail, new Action() {
			@Override
			public void doIt() {
				// A failed registration re-enters cold and registers for clustering events again,
				// once more for every failure.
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
		// applyDeviceConfig with a StartDeployment runs the actions and re-enters;
		// prepareStateTrigger leads on to prepare.
		stateMachineConfig.configure(singleDeviceInitState)
		.onEntry(new DefaultEntryAction("Entering InitState", singleDeviceInitState.getStateName()))
		.onExit(new ActionImpl("Exiting Init State"))
		.onEntryFrom(applyDeviceConfigTriggerWithParams, singleDeviceInitStateActions, StartDeployment.class)
		.onEntryFrom(successTriggerWithTransitionAsParam, new Action1<FsmTransition>() {
			@Override
			public void doIt(FsmTransition transition) {
				// Only logs; any other source logs nothing, and the sources are compared by object
				// identity.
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
		// After the save, either delivery report sends the flow to the clean state in the same
		// way; success leads to single device init and the goto triggers to the other init states.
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
		// A success goes to apply, clusterPrepare to cluster prepare, the two ssp success triggers
		// to prepare, and failures to app, cluster app or ssp rollback.
		stateMachineConfig.configure(sspDeployState)
		.onEntry(new DefaultEntryAction("Entering SspDeployState", sspDeployState.getStateName()))
		.onExit(new ActionImpl("Exiting SspDeployState State"))
		.onEntryFrom(sspDeployStateTriggerWithParams, sspDeployStateAction, StartDeployment.class)
		.onEntryFrom(sspDeployWhenNewNodeJoinTriggerWithStringAsParam, new Action1<String>(){
			@Override
			public void doIt(String sspDBFileName) {
				// Entered through prepare's sspDeployWhenNewNodeJoinTrigger with the ssp database
				// file name.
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
		// Entered from most deployment states. A failure or lina file copy failure continues into
		// lina rollback, and appFailedTrigger returns to prepare, whose map handler sends the
		// failed deployment message.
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
				// Rollback on the active takes the trigger to fire after it; this trigger also
				// re-enters, so it can arrive again while here.
				sspRollbackStateAction.rollbackSspOnActive(depStatus, nextTrigger);
			}
		}, DeploymentStatus.class, ResponseTrigger.class)
		.onEntryFrom(clusterSspRollbackResponseReceviedTriggerWithStringAsParam, new Action1<String>() {
			@Override
			public void doIt(String responseJson) {
				// The String is the standby's rollback response as JSON.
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

    private FsmState clusterSlaveWaitForLinaConfigApplicationState;


    //! Actions class objects
    private PrepareStateActions prepareStateActions;

    private ClusterSspDeployStateActions clusterSspDeployStateActions;

    private SendSspRollbackResponseActions sendSspRollbackResponseActions;


    //! Go to state trigger without parameters
    private FsmTrigger gotoClusterSlaveWaitForLinaConfigStateTrigger;

    private TriggerWithParameters1<String, FsmState, FsmTrigger> gotoClusterSlavePrepareTriggerWithStringAsParam;

    private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> sspDeplSuccessMvToFtdDeplTriggerWithStartDeplParam;

    private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> clusterSspDeployStateTriggerWithParams;

    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterSspDeploySuccessTriggerWithParams;

    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterSspDeployFailureTriggerWithParams;


    //! Collection of TriggerWithParameters2 objects
    private TriggerWithParameters2<DeploymentStatus, RestRequest, FsmState, FsmTrigger> sendSspRollbackResponseTriggerWithParams;


    /**
     * Configure send ssp rollback response state
     */
    protected void configureSendSspRollbackResponseState() {
        // Whatever the delivery outcome, the next state depends only on whether app config apply
        // on the standby or slave is already done.
        stateMachineConfig.configure(sendSspRollbackResponseState)
        .onEntry(new DefaultEntryAction("Entering SendSspRollbackResponseState ",sendSspRollbackResponseState.getStateName()))
        .onExit(new ActionImpl("Exiting SendSspRollbackResponseState State"))
        .onEntryFrom(sendSspRollbackResponseTriggerWithParams, sendSspRollbackResponseActions, DeploymentStatus.class, RestRequest.class)
        .onEntryFrom(clusterMsgDeliverySuccess, new Action() {
            @Override
            public void doIt() {
                // E.g. with the flag set, even a delivery failure leads to the slave wait-for-lina
                // state; with it clear, a delivery success still leads to clean.
                if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isAppConfApplyOnStandByOrSlaveAlreadyDone()) {
                    sendSspRollbackResponseActions.gotoClusterSlaveWaitForLinaConfigState();
                } else {
                    sendSspRollbackResponseActions.goToCleanState();
                }
            }
        })
        .onEntryFrom(clusterMsgDeliveryFailure, new Action() {
            @Override
            public void doIt() {
                if(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().isAppConfApplyOnStandByOrSlaveAlreadyDone()) {
                    sendSspRollbackResponseActions.gotoClusterSlaveWaitForLinaConfigState();
                } else {
                    sendSspRollbackResponseActions.goToCleanState();
                }
            }
        })
        .permit(cleanStateTrigger, cleanState)
        .permit(gotoClusterSlaveWaitForLinaConfigStateTrigger,clusterSlaveWaitForLinaConfigApplicationState)
        .permitReentry(clusterMsgDeliverySuccess)
        .permitReentry(clusterMsgDeliveryFailure)
        .permit(gotoColdState, coldState);
    }


    /**
     * Configure cluster ssp deploy state
     */
    protected void configureClusterSspDeployState() {
        // Success and failure re-enter to one handler with the response string; a delivery failure
        // has its own handler, while a delivery success re-enters with no handler of its own.
        stateMachineConfig.configure(clusterSspDeployState)
        .onEntry(new DefaultEntryAction("Entering ClusterSspDeployState", clusterSspDeployState.getStateName()))
        .onExit(new ActionImpl("Exiting ClusterSspDeployState"))
        .onEntryFrom(clusterSspDeployStateTriggerWithParams, clusterSspDeployStateActions, StartDeployment.class)
        .onEntryFrom(clusterSspDeploySuccessTriggerWithParams, new Action1<String>(){
            @Override
            public void doIt(String clusterSspDeployResponse) {
                clusterSspDeployStateActions.handleClusterSspDeploySuccessOrFailure(clusterSspDeployResponse);
            }                
        }, String.class)
        .onEntryFrom(clusterSspDeployFailureTriggerWithParams, new Action1<String>(){
            @Override
            public void doIt(String clusterSspDeployResponse) {
                clusterSspDeployStateActions.handleClusterSspDeploySuccessOrFailure(clusterSspDeployResponse);
            }                
        }, String.class)
        .onEntryFrom(clusterMsgDeliveryFailureWithStringPairAsParam, new Action1<StringPair>(){
            @Override
            public void doIt(StringPair sp) {
                clusterSspDeployStateActions.handleClusterMsgDeliveryFailureForSspDeployRequest(sp);
            }                
        }, StringPair.class)
        .onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>(){
            @Override
            public void doIt(String errorResponseMessage) {
                clusterSspDeployStateActions.handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(errorResponseMessage);
            }                
        }, String.class)
        .permit(gotoActiveInitState, haActiveInitState)
        .permit(gotoStandbyInitState, haStandbyInitState)
        .permit(gotoClusterMasterInitState, clusterMasterInitState)
        .permit(gotoClusterSlaveInitState, clusterSlaveInitState)
        .permit(initStateTrigger, singleDeviceInitState)
        .permit(gotoColdState, coldState)
        .permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState)
        .permit(sspRollbackStateTrigger, sspRollbackState)
        .permit(clusterSspRollbackOnActiveTrigger, sspRollbackState)
        .permit(cleanStateTrigger, cleanState)
        .permitReentry(clusterSspDeploySuccessTrigger)
        .permitReentry(clusterSspDeployFailureTrigger)
        .permitReentry(clusterMsgDeliverySuccess)
        .permitReentry(clusterMsgDeliveryFailure)
        .permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
        .ignore(peerNodeLeave)
        .ignore(clusterAppSyncDoneFailureResponseTrigger);
    }


    /**
     *  Configure prepare state
     */
    public void configurePrepareState() {
        // StartDeployment entry runs the prepare actions; checksum, failure map, startup checksum
        // and timeouts re-enter. Success leads to apply and validation failure to app rollback;
        // slave, ssp and new-node paths branch to their own states.
        stateMachineConfig.configure(prepareState)
        .onEntry(new DefaultEntryAction("Entering Prepare State", prepareState.getStateName()))
        .onExit(new ActionImpl("Exiting Prepare state"))
        .onEntryFrom(prepareTriggerWithParams, prepareStateActions, StartDeployment.class)
        .onEntryFrom(appFailedTriggerWithMapAsParams, new Action1<HashMapStringWrapper>(){
            @Override
            public void doIt(HashMapStringWrapper errorDict) {
                // The app failure and the general failure map end in the same failed deployment
                // message.
                prepareStateActions.sendFailedDeploymentMessage(errorDict);
            }                
        }, HashMapStringWrapper.class)
        .onEntryFrom(getLinaConfigChecksumSuccesWithParam, new Action1<String>(){
            @Override
            public void doIt(String checksum) {
                // The checksum string drives the package validity test.
                prepareStateActions.linaChecksumAndPackageValidityTest(checksum);
            }                
        }, String.class)
        .onEntryFrom(failedTriggerWithMapAsParams, new Action1<HashMapStringWrapper>(){
            @Override
            public void doIt(HashMapStringWrapper errorDict) {
                prepareStateActions.sendFailedDeploymentMessage(errorDict);
            }                
        }, HashMapStringWrapper.class)
        .onEntryFrom(gotoClusterSlavePrepareTriggerWithStringAsParam, new Action1<String>(){
            @Override
            public void doIt(String archiveFile) {
                // On a slave, entered from its init state with the archive file to apply.
                prepareStateActions.handleClusterAppConfigApplyRequest(archiveFile);
            }                
        }, String.class)
        .onEntryFrom( clusterSspDeployRequestReceviedTriggerWithStartDeploymentAsParam, new Action1<StartDeployment>(){
            @Override
            public void doIt(StartDeployment startDeployment) {
                prepareStateActions.handleClusterSspDeployRequest(startDeployment);
            }                
        }, StartDeployment.class)
        .onEntryFrom( sspDeplSuccessMvToFtdDeplTriggerWithStartDeplParam, new Action1<StartDeployment>(){
            @Override
            public void doIt(StartDeployment startDeployment) {
                // Entered from ssp deploy once ssp has succeeded, to go on with the FTD
                // deployment.
                prepareStateActions.handleFtdDeployAfterSspSuccess(startDeployment);
            }                
        }, StartDeployment.class)
        .onEntryFrom(sspDeploySuccessWhenNewNodeJoinTrigger, new Action() {
            @Override
            public void doIt() {
                // A plain trigger from ssp deploy when a new node joins.
                prepareStateActions.handleSlaveNodeAppDeploymentWhenNewNodeJoin();                
            }
        })
        .onEntryFrom(startupChecksumWithMapAsParam, new Action1<HashMapStringWrapper>(){
            @Override
            public void doIt(HashMapStringWrapper wrapper) {
                prepareStateActions.handleStartupCheckSumResponse(wrapper);
            }                
        }, HashMapStringWrapper.class)
        .onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>(){
            @Override
            public void doIt(String errorResponseMessage) {
                prepareStateActions.handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(errorResponseMessage);
            }                
        }, String.class)
        .permit(validateAppConfigurationFailure, appRollBackState)
        .permit(successTrigger, applyState)
        .permit(initStateTrigger, singleDeviceInitState)
        .permit(clusterReleaseLinaStateTrigger, clusterReleaseLinaState)
        .permit(clusterPrepareTrigger, clusterPrepareState)
        .permit(clusterSlavePrepareSuccess, appConfigApplicationState)
        .permit(clusterPkgUnArchiveFailure, clusterAppConfigRollbackState)
        .permit(gotoColdState, coldState)
        .permit(saveSspContentTrigger, saveSspContentState)
        .permit(sspDeployWhenNewNodeJoinTrigger, sspDeployState)
        .permit(sspRollbackAfterConfigFailureTrigger, sspRollbackState)
        .permit(cleanStateTrigger, cleanState)
        .permit(clusterActiveGoToDeploymentEndNotificationStateTrigger, clusterEndNotificationState)
        .permitReentry(getLinaConfigChecksumSuccess)
        .permitReentry(failedTrigger)
        .permitReentry(startupChecksum)
        .permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
        .ignore(peerNodeLeave)
        .ignore(clusterAppSyncDoneFailureResponseTrigger)
        // ignore these trigger in prepare state
        .ignore(clusterNodeStatusHoldFailure)
        .ignore(clusterNodeStatusHoldSuccess)
        .ignore(clusterEndNotificationTrigger);
    }


    /*
     * Configure apply state
     */
    protected void configureApplyState() {
        // The only entry handler takes the StartDeployment carried by success from prepare or ssp
        // deploy; there are no re-entries, and it leads out to app config application or cold.
        stateMachineConfig.configure(applyState)
        .onEntry(new DefaultEntryAction("Entering Config Application State", applyState.getStateName()))
        .onExit(new ActionImpl("Exiting Config Application State"))
        .onEntryFrom(successTriggerWithStartDeploymentMessageAsParam, applyStateActions, StartDeployment.class)
        .permit(applyAppConfigTrigger, appConfigApplicationState)
        .permit(gotoColdState, coldState)
        .ignore(peerNodeLeave)
        .ignore(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
        .ignore(clusterAppSyncDoneFailureResponseTrigger);
    }


    /*
     * Configure config application state
     */
    protected void configureAppConfigApplicationState() {
        // Success goes to lina file copy and failure to app rollback; on a slave it goes to slave
        // wait-for-lina or cluster app rollback, and the cluster apply triggers hand over to the
        // cluster apply state.
        stateMachineConfig.configure(appConfigApplicationState)
        .onEntry(new DefaultEntryAction("Entering Snort config application state", appConfigApplicationState.getStateName()) )
        .onExit(new ActionImpl("Exiting Snort config application state"))
        .onEntryFrom(applyAppConfigTriggerWithParams, appConfigApplicationAction, StartDeployment.class)
        .onEntryFrom(appSyncDoneRequestForLinaTriggerWithStartDeploymentAsParams, new Action1<StartDeployment>(){
            @Override
            public void doIt(StartDeployment message) {
                // Re-entries through appSyncDoneRequestForLinaTrigger send the app sync done
                // request for lina with the StartDeployment.
                appConfigApplicationAction.handleAppSynDoneRequestMessageForLina(message);
            }                
        }, StartDeployment.class)
        .onEntryFrom(clusterSlavePrepareSuccessWithStringAsParam, new Action1<String>(){
            @Override
            public void doIt(String arg0) {
                // Entered from prepare once a slave's prepare has succeeded, with a String for the
                // action.
                appConfigApplicationAction.handleAppConfigApplicationOnSlave(arg0);
            }                
        }, String.class)
        .onEntryFrom(clusterSlaveFileCopySuccessTrigger, new Action() {
            @Override
            public void doIt() {
                // Slave file copy results come back from lina file copy as plain triggers.
                appConfigApplicationAction.handleFileCopySuccessOnSlave();
            }
        })
        .onEntryFrom(clusterSlaveFileCopyFailureTrigger, new Action() {
            @Override
            public void doIt() {
                appConfigApplicationAction.handleFileCopyFailureOnSlave();
            }
        })
        .onEntryFrom(startupChecksumWithMapAsParam, new Action1<HashMapStringWrapper>(){
            @Override
            public void doIt(HashMapStringWrapper wrapper) {
                appConfigApplicationAction.handleStartupCheckSumResponse(wrapper);
            }                
        }, HashMapStringWrapper.class)
        .onEntryFrom(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam, new Action1<String>(){
            @Override
            public void doIt(String errorResponseMessage) {
                appConfigApplicationAction.handleClusterHoldAbortAndTimeouts(errorResponseMessage);
            }                
        }, String.class)
        .permit(applyAppConfigurationSuccess, linaConfigFileCopyState)
        .permit(applyAppConfigurationFailure, appRollBackState)
        .permit(clusterAppConfigApplyTrigger, clusterAppConfigApplyState)
        .permit(clusterAppConfigApplyTriggerForKp, clusterAppConfigApplyState)
        .permit(goToLinaFileCopyOnSlave, linaConfigFileCopyState)
        .permit(clusterSlaveApplyAppConfigSuccess, clusterSlaveWaitForLinaConfigApplicationState)
        .permit(clusterSlaveApplyAppConfigFailure, clusterAppConfigRollbackState)
        .permit(sspRollbackAfterConfigFailureTrigger, sspRollbackState)
        .permit(sspAppRollbackAfterActiveAppConfFailureTrigger, sspRollbackState)
        .permit(gotoColdState, coldState)
        .permit(clusterEndNotificationTrigger,clusterEndNotificationState)
        .permit(cleanStateTrigger, cleanState)
        .permitReentry(appSyncDoneRequestForLinaTrigger)
        .permitReentry(startupChecksum)
        .permitReentry(clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger)
        .ignore(peerNodeLeave)
        .ignore(clusterAppSyncDoneFailureResponseTrigger)
        .ignore(clusterNodeStatusHoldFailure)
        .ignore(clusterNodeStatusHoldSuccess);
    }

	private FsmState switchState, clusterSwitchMasterCaseToDoRollbackState;


	private LinaFileCopyActions linaFileCopyActions;

	private AppRollbackActions appRollbackActions;

	private SwitchStateActions switchStateActions;

	private ClusterSlaveWaitForLinaConfigApplyActions clusterSlaveWaitForLinaConfigApplyActions;

	private ClusterSwitchMasterCaseToDoRollbackActions clusterSwitchMasterCaseToDoRollbackActions;

	private FsmTrigger linaFileCopySuccess, linaFileCopyFailure, clusterSlaveAppConfigFinalizeTrigger, clusterSlaveMoveToAppConfigRollbackTrigger, gotoClusterAppConfigRollback, clusterSlaveApplyAppConfigSuccess, failedLinaRollbackTrigger, gotoSwitchState, clearStandbyFailoverConfigTrigger, clusterSlaveRollbackLinaSnortOnMasterSwitchTrigger;

	private TriggerWithParameters2<String, DeploymentStatus,FsmState, FsmTrigger> failedLinaRollbackTriggerWithParams;


	private void configureClusterSlaveWaitForLinaConfigState() {
		// Finalize and move-to-rollback both lead to lina file copy, where their String handlers
		// commit or roll back the files. Most reports re-enter; a failure goes to clean here.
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
									// This KP form goes to clusterAppConfigRollBackActions with
									// the archive file only; transactionId is not passed on.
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
										
										// A startup checksum arriving while the slave-prepare flag
										// is set is used up by clearing the flag, with no
										// comparison; the next one is compared with the running
										// checksum.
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
						// Commits the lina file data with an empty log before the app switch used
						// when HA is being unpaired on the standby.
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
		// Entered from slave wait or clean. Success and lina rollback failure re-enter; cold is
		// the only way out.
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
		// Four failure triggers carry a DeploymentStatus into the same action object; success and
		// failure both end in clean, and gotoClusterAppConfigRollback hands over to the cluster
		// app rollback.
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
		// Success moves to lina config application and failure to lina rollback; on a slave, the
		// finalize and rollback triggers from the wait state commit or restore the files here and
		// then signal back.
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
						// A slave's archive path takes the same doIt as the master's
						// StartDeployment entry, in its String form.
						linaFileCopyActions.doIt(archivePath);					}
				},String.class)
				.onEntryFrom(clusterSlaveMoveToAppConfigRollbackWithStringAsParam,new Action1<String>() {
					@Override
					public void doIt(String archivePath) {
						// Files are restored before the done trigger is sent, so the state it
						// leads to sees them restored.
						linaFileCopyActions.rollbackLinaFileData(null);
						linaFileCopyActions.sendSlaveFileCopyRollbackDoneTrigger(archivePath);
					}
				},String.class)
				.onEntryFrom(clusterSlaveAppConfigFinalizeTriggerWithStringAsParam,new Action1<String>() {
					@Override
					public void doIt(String archivePath) {
						ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
						// The commit comes before the commit-done trigger for the same reason.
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
		// Success re-enters and then leads to the switch; a failure goes to lina rollback, a cold
		// trigger during apply to cold, and the ssp rollback triggers to ssp rollback.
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
								// A success with a String re-enters and passes the log to
								// gotoSwitchState.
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
						// triggerName must be one of the two hold error messages or an
						// EnumeratedTrigger name, since valueOf is reached for anything else. E.g.
						// "CLUSTER_SLAVE_MODE" goes to the standby and slave handler, a hold
						// timeout message to the timeout handler, and any other constant to
						// handleOtherEventFromLina.
						if ((ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT).getErrorMessage().equals(triggerName)
								|| (ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT).getErrorMessage().equals(triggerName)
								|| EnumeratedTrigger.valueOf(triggerName)== EnumeratedTrigger.STANDBY_HA_MODE
								|| EnumeratedTrigger.valueOf(triggerName) == EnumeratedTrigger.CLUSTER_SLAVE_MODE) {
													
							// The message check is repeated to split the timeout case from the
							// mode case.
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

	private LinaCommunicatorInterface linaCommunicator;

	private CcmCommunicatorInterface ccmCommunicator;

	private AppCommunicatorInterface appCommunicator;

	private CleanStateActions cleanStateActions;

	private AppConfigApplicationAction appConfigApplicationAction;

	private LinaConfigApplicationActions linaConfigApplicationActions;

	private LinaRollbackActions linaRollbackActions;

	private FsmTrigger switchAppSuccessTrigger;

	private FsmTrigger clusterAppConfigFinalizeTrigger;

	private FsmTrigger clusterStartConfigTrigger;

	private TriggerWithParameters1<DeploymentStatus, FsmState, FsmTrigger> clusterSlaveLinaRollbackTriggerWithDeploymentStatusAsParam;

	private TriggerWithParameters2<EnumeratedStates, DeploymentStatus, FsmState, FsmTrigger> failedLinaFileCopyTriggerWithParams;


	protected void configureCleanState() {
		// Four entry wrappers (clean, success, app switch success and failure) all run
		// cleanStateActions with a DeploymentStatus; it leads to the init states, cold or the
		// master-switch rollback, and ignores late cluster reports.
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
		// Entered on lina file copy failure, lina apply failure, slave lina rollback and rollback
		// failures; success and rollback failure re-enter, while app rollback, clean, cold and end
		// notification lead out.
		stateMachineConfig.configure(linaRollBackState)
				.onEntry(new DefaultEntryAction("Entering Lina config rollback state", linaRollBackState.getStateName()))
				.onExit(new ActionImpl("Exiting Lina config rollback state"))
				.onEntryFrom(failedLinaFileCopyTriggerWithParams, new Action2<EnumeratedStates, DeploymentStatus>() {
					@Override
					public void doIt(EnumeratedStates state, DeploymentStatus deploymentStatus) {
						// The wrapper delivers state first; this call passes the status first.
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
								// Set only for the length of this doIt, so the rollback sees that
								// the active left before finalize and later runs do not.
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
				.ignore(clusterMsgDeliveryFailure)
				.ignore(clusterMsgDeliverySuccess).ignore(clusterAppSyncDoneFailureResponseTrigger);

	}


	protected void configureSwitchState() {
		// One action object serves both delivery reports on a slave.
		Action1<StringPair> clusterMessageDeliveryAction = new Action1<StringPair>() {

			@Override
			public void doIt(StringPair sp) {
				switchStateActions.handleClusterMessageDeliveryOnSlave(sp);

			}
		};
		// Lina apply success enters with a DeploymentStatus; a String success commits the lina
		// files with the write memory log and then switches app config. App switch success leads
		// to clean and clusterAppConfigFinalizeTrigger to finalize.
		stateMachineConfig.configure(switchState)
				.onEntry(new DefaultEntryAction("Entering switch state", switchState.getStateName()))
				.onExit(new ActionImpl("Exiting switch state"))
				.onEntryFrom(applyLinaConfigSuccessWithDeploymentStatusAsParam, switchStateActions,
						DeploymentStatus.class)
				.onEntryFrom(failedTriggerWithDeploymentAsParam, new Action1<DeploymentStatus>() {
					@Override
					public void doIt(DeploymentStatus deploymentStatus) {
						// A DeploymentStatus failure is handled as the write memory failure.
						switchStateActions.handleWrMemFailure(deploymentStatus);

					}
				}, DeploymentStatus.class).onEntryFrom(successTriggerWithStringAsParam, new Action1<String>() {
					@Override
					public void doIt(String writeMemLog) {
						// Committed before the app switch, so the switch runs on the committed
						// lina files.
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


	/**
	 * Null until initStateMachine or recoverStateMachine has run.
	 */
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


	/**
	 * Returns linaFileCopyActions under the name getFileCopyActions.
	 */
	public LinaFileCopyActions getFileCopyActions() {
		return linaFileCopyActions;
	}
}
