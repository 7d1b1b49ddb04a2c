package com.cisco.ngfw.configdispatcher.configurator;

import com.cisco.ngfw.configdispatcher.actions.ActionImpl;
import com.cisco.ngfw.configdispatcher.actions.ClusterSspDeployStateActions;
import com.cisco.ngfw.configdispatcher.actions.DefaultEntryAction;
import com.cisco.ngfw.configdispatcher.actions.PrepareStateActions;
import com.cisco.ngfw.configdispatcher.actions.SendSspRollbackResponseActions;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters1;
import com.github.oxo42.stateless4j.triggers.TriggerWithParameters2;

public class StateMachineConfiguratorImpl implements StateMachineConfiguratorInterface {

    //! The underlying state machine configuration
    private StateMachineConfig<FsmState, FsmTrigger> stateMachineConfig;

    //! Collection of FsmState objects
    private FsmState coldState;
    private FsmState singleDeviceInitState;
    private FsmState cleanState;
    private FsmState appConfigApplicationState;
    private FsmState applyState;
    private FsmState appRollBackState;
    private FsmState prepareState;
    private FsmState haActiveInitState;
    private FsmState haStandbyInitState;
    private FsmState clusterPrepareState;
    private FsmState clusterAppConfigRollbackState;
    private FsmState clusterEndNotificationState;
    private FsmState clusterReleaseLinaState;
    private FsmState clusterSlaveWaitForLinaConfigApplicationState;
    private FsmState clusterMasterInitState;
    private FsmState clusterSlaveInitState;
    private FsmState saveSspContentState;
    private FsmState sspDeployState;
    private FsmState sspRollbackState;
    private FsmState sendSspRollbackResponseState;
    private FsmState clusterSspDeployState;

    //! Actions class objects
    private PrepareStateActions prepareStateActions;
    private ClusterSspDeployStateActions clusterSspDeployStateActions;
    private SendSspRollbackResponseActions sendSspRollbackResponseActions;

    //! Collection of FsmTrigger objects
    private FsmTrigger successTrigger;
    private FsmTrigger failedTrigger;
    private FsmTrigger validateAppConfigurationFailure;
    private FsmTrigger getLinaConfigChecksumSuccess;
    private FsmTrigger saveSspContentTrigger;
    private FsmTrigger sspRollbackStateTrigger;
    private FsmTrigger sspRollbackAfterConfigFailureTrigger;
    private FsmTrigger clusterSspRollbackOnActiveTrigger;
    private FsmTrigger initStateTrigger;
    private FsmTrigger cleanStateTrigger;
    private FsmTrigger gotoActiveInitState;
    private FsmTrigger gotoStandbyInitState;
    private FsmTrigger gotoClusterMasterInitState;
    private FsmTrigger gotoClusterSlaveInitState;
    private FsmTrigger clusterPrepareTrigger;
    private FsmTrigger clusterPkgUnArchiveFailure;
    private FsmTrigger clusterNodeStatusHoldSuccess;
    private FsmTrigger clusterNodeStatusHoldFailure;
    private FsmTrigger clusterMsgDeliverySuccess;
    private FsmTrigger clusterMsgDeliveryFailure;
    private FsmTrigger clusterActiveGoToDeploymentEndNotificationStateTrigger;
    private FsmTrigger clusterEndNotificationTrigger;
    private FsmTrigger clusterReleaseLinaStateTrigger;
    private FsmTrigger clusterSlavePrepareSuccess;
    private FsmTrigger clusterAppSyncDoneFailureResponseTrigger;
    private FsmTrigger gotoColdState;
    private FsmTrigger peerNodeLeave;
    private FsmTrigger startupChecksum;
    private FsmTrigger clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTrigger;
    private FsmTrigger clusterSspDeploySuccessTrigger;
    private FsmTrigger clusterSspDeployFailureTrigger;
    private FsmTrigger sspDeployWhenNewNodeJoinTrigger;
    private FsmTrigger sspDeploySuccessWhenNewNodeJoinTrigger;

    //! Go to state trigger without parameters
    private FsmTrigger gotoClusterSlaveWaitForLinaConfigStateTrigger;

    //! Collection of TriggerWithParameters1 objects
    private TriggerWithParameters1<String, FsmState, FsmTrigger> getLinaConfigChecksumSuccesWithParam;
    private TriggerWithParameters1<StartDeployment, FsmState, FsmTrigger> prepareTriggerWithParams;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> failedTriggerWithMapAsParams;
    private TriggerWithParameters1<StringPair, FsmState, FsmTrigger> clusterMsgDeliveryFailureWithStringPairAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> gotoClusterSlavePrepareTriggerWithStringAsParam;
    private TriggerWithParameters1<HashMapStringWrapper, FsmState, FsmTrigger> startupChecksumWithMapAsParam;
    private TriggerWithParameters1<String, FsmState, FsmTrigger> clusterHoldTimeoutHoldAbortAndAppSyncTimeoutTriggerWithStringErrorMessageAsParam;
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
        stateMachineConfig.configure(sendSspRollbackResponseState)
        .onEntry(new DefaultEntryAction("Entering SendSspRollbackResponseState ",sendSspRollbackResponseState.getStateName()))
        .onExit(new ActionImpl("Exiting SendSspRollbackResponseState State"))
        .onEntryFrom(sendSspRollbackResponseTriggerWithParams, sendSspRollbackResponseActions, DeploymentStatus.class, RestRequest.class)
        .onEntryFrom(clusterMsgDeliverySuccess, new Action() {
            @Override
            public void doIt() {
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
        stateMachineConfig.configure(prepareState)
        .onEntry(new DefaultEntryAction("Entering Prepare State", prepareState.getStateName()))
        .onExit(new ActionImpl("Exiting Prepare state"))
        .onEntryFrom(prepareTriggerWithParams, prepareStateActions, StartDeployment.class)
        .onEntryFrom(appFailedTriggerWithMapAsParams, new Action1<HashMapStringWrapper>(){
            @Override
            public void doIt(HashMapStringWrapper errorDict) {
                prepareStateActions.sendFailedDeploymentMessage(errorDict);
            }                
        }, HashMapStringWrapper.class)
        .onEntryFrom(getLinaConfigChecksumSuccesWithParam, new Action1<String>(){
            @Override
            public void doIt(String checksum) {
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
                prepareStateActions.handleFtdDeployAfterSspSuccess(startDeployment);
            }                
        }, StartDeployment.class)
        .onEntryFrom(sspDeploySuccessWhenNewNodeJoinTrigger, new Action() {
            @Override
            public void doIt() {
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
        stateMachineConfig.configure(appConfigApplicationState)
        .onEntry(new DefaultEntryAction("Entering Snort config application state", appConfigApplicationState.getStateName()) )
        .onExit(new ActionImpl("Exiting Snort config application state"))
        .onEntryFrom(applyAppConfigTriggerWithParams, appConfigApplicationAction, StartDeployment.class)
        .onEntryFrom(appSyncDoneRequestForLinaTriggerWithStartDeploymentAsParams, new Action1<StartDeployment>(){
            @Override
            public void doIt(StartDeployment message) {
                appConfigApplicationAction.handleAppSynDoneRequestMessageForLina(message);
            }                
        }, StartDeployment.class)
        .onEntryFrom(clusterSlavePrepareSuccessWithStringAsParam, new Action1<String>(){
            @Override
            public void doIt(String arg0) {
                appConfigApplicationAction.handleAppConfigApplicationOnSlave(arg0);
            }                
        }, String.class)
        .onEntryFrom(clusterSlaveFileCopySuccessTrigger, new Action() {
            @Override
            public void doIt() {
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

}
