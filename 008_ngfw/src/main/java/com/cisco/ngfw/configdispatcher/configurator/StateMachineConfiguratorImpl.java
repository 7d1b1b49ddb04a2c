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

public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {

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

	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> applyDeviceConfigTriggerWithParams;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> applyAppConfigTriggerWithParams;
	private TriggerWithParameters1<FsmTransition, FsmState, FsmTrigger> successTriggerWithTransitionAsParam;
	private TriggerWithParameters1<String, FsmState, FsmTrigger> getLinaConfigChecksumSuccesWithParam;
	private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> prepareTriggerWithParams;
	private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> failedTriggerWithMapAsParams;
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
		failedTriggerWithMapAsParams = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), HashMapStringWrapper.class);

		failedTriggerWithDeploymentAsParam = new TriggerWithParameters1<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), DeploymentStatus.class);

		failedLinaRollbackTriggerWithParams = new TriggerWithParameters2<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_LINA_FAILURE), String.class, DeploymentStatus.class);

		failedLinaFileCopyTriggerWithParams = new TriggerWithParameters2<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_FILE_COPY_FAILURE), EnumeratedStates.class, DeploymentStatus.class);

		applyAppConfigTriggerWithParams = new TriggerWithParameters1<>
				(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIGURATION), StartDeployment.class);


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

		failedSspRollbackTriggerWithParams = new TriggerWithParameters2<>
				(sspRollbackAfterConfigFailureTrigger, DeploymentStatus.class, ResponseTrigger.class);

		clusterSspRollbackOnActiveTriggerWithParams = new TriggerWithParameters2<>
				(clusterSspRollbackOnActiveTrigger, DeploymentStatus.class, ResponseTrigger.class);

		sspAppRollbackAfterActiveAppConfFailureTriggerWithParams = new TriggerWithParameters1<>
				(sspAppRollbackAfterActiveAppConfFailureTrigger, DeploymentStatus.class);

		clusterSspRollbackTriggerWithParams = new TriggerWithParameters1<>
				(clusterSspRollbackTrigger, DeploymentStatus.class);

		appFailedTriggerWithMapAsParams = new TriggerWithParameters1<>
				(appFailedTrigger, HashMapStringWrapper.class);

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

		clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam = new TriggerWithParameters1<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class);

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

		clusterSlaveAppConfigRollbackTriggerWithTwoStringAsParam = new TriggerWithParameters2<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_ROLLBACK_TRIGGER_FOR_KP), String.class, String.class);

		clusterAppConfigApplyTriggerWithTwoStringAsParam = new TriggerWithParameters2<>
			(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER_FOR_KP), String.class, String.class);

		clusterSspRollbackResponseReceviedTriggerWithStringAsParam = new TriggerWithParameters1<>
			(clusterSspRollbackResponseReceviedTrigger, String.class);
	}
}
