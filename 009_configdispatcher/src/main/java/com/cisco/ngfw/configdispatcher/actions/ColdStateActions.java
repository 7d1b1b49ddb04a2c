/*
 * Runs the cold state, in which the dispatcher connects to the three external communicators,
 * learns its deployment mode and moves to the matching init state. doIt tries the connections and
 * either asks the Lina communicator for the deployment mode or queues FAILURE with an error map,
 * and a non-null map makes the next doIt wait first. The mode later arrives in
 * handleDeploymentModeTrigger, which stores it and registers for Lina cluster events;
 * handleClusterRegistrationResponse then maps the stored mode to an init trigger, saves HA state
 * and reports init status. Three fields carry state across these calls, so they must run in that
 * order.
 */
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
 * Implements both Action and Action1 so the FSM can fire it with no argument or with an error map;
 * only a non-null map adds the retry delay.
 */
public class ColdStateActions extends CommunicatorAwareAction implements Action, Action1<HashMapStringWrapper>{

	private static Logger logger = Logger.getLogger(ColdStateActions.class);

	/**
	 * Delay in milliseconds, applied only when doIt receives a non-null error map; setSleepTime
	 * replaces the default of 1000.
	 */
	private long sleepTime = 1000L;
	/**
	 * Set to true in handleClusterRegistrationResponse and never reset in this class, so every
	 * later registerForLinaClusteringEvents skips the Lina request.
	 */
	private boolean registeredWithLina = false;
	/**
	 * Set by handleColdStateDuringLinaApply and cleared by whichever runs first,
	 * handleDeploymentModeTrigger or the one-argument handleClusterHoldAbortAndTimeouts.
	 */
	private boolean isLinaConfigApplyState = false;
	/**
	 * Stored by handleDeploymentModeTrigger and read by the switch in
	 * handleClusterRegistrationResponse, so it must be set before that response is handled.
	 */
	private FsmTrigger deploymentModeTrigger;

	public ColdStateActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}

	@Override
	public void doIt() {
		// Passing null means this first attempt connects at once, without the retry delay.
		doIt(null);
	}

	// Connects to DM, Lina and App if not yet connected; succeeds only if all three are connected
	private ConnectToExternalModulesOutput connectToExternalModules(){
		StringBuilder sb = new StringBuilder();
		boolean ccmCommunicatorConnectStatus = true;
		
		if (!getCcmCommunicator().isConnected()){
			ccmCommunicatorConnectStatus = getCcmCommunicator().connectToModule();
			logger.info("Status after trying to connect to Deployment Manager:" + ccmCommunicatorConnectStatus);
		}

		sb.append(ccmCommunicatorConnectStatus ? "Connected to DM" : "Unable to connect to DM");
		sb.append("\t");

		boolean linaCommunicatorConnectStatus = true;
		
		if (!getLinaCommunicator().isConnected()){
			linaCommunicatorConnectStatus = getLinaCommunicator().connectToModule();
			logger.info("Status after trying to connect to Lina:" + linaCommunicatorConnectStatus);
		}

		sb.append(linaCommunicatorConnectStatus ? "Connected to Lina" : "Unable to connect to Lina");
		sb.append("\t");
		
		boolean appCommunicatorConnectStatus = true;
		
		if (!getAppCommunicator().isConnected()){
			appCommunicatorConnectStatus = getAppCommunicator().connectToModule();
			logger.info("Status after trying to connect to App(Snort):" + appCommunicatorConnectStatus);
		}

		sb.append(appCommunicatorConnectStatus ? "Connected to App/snort" : "Unable to connect to App/snort");
		
		// Overall status is the AND of the three results, so any single failure makes the whole
		// attempt fail.
		boolean z = ccmCommunicatorConnectStatus && linaCommunicatorConnectStatus && appCommunicatorConnectStatus;
		return new ConnectToExternalModulesOutput(z, sb.toString());
	}

	@Override
	public void doIt(HashMapStringWrapper errorDict) {

		// A non-null map marks a retry after a queued FAILURE, so the wait keeps reconnect
		// attempts at least sleepTime apart; an interrupt only shortens the wait and the attempt
		// still runs.
		if (errorDict != null){

			try {
				logger.info("Sleeping for "+ sleepTime + " milliseconds before retrying initialization");
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				logger.warn("Thread was interrupted before it could sleep for configured time");
			}		
		}

		ConnectToExternalModulesOutput output = connectToExternalModules();

		logger.trace("Output of trying to connect to external Modules:" + output);

		// On success nothing is queued here; the mode request is only sent, and the mode reaches
		// this class later through handleDeploymentModeTrigger.
		if (output.isStatus()){
			getLinaCommunicator().getDeploymentMode();
		}
		else {
			logger.info(output.getDisplayMessage());

			// The FAILURE trigger goes to the tail of the queue and carries one "internal error"
			// entry; a map like this is what makes a later doIt wait before retrying.
			HashMap<String, String> errDict = new HashMap<String, String>();
			errDict.put("internal error", "Unable to connect to external modules");
			HashMapStringWrapper mapWrapper= new HashMapStringWrapper(errDict);
			insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE), HashMapStringWrapper.class, mapWrapper));
		}
	}

	/* Marks that COLDSTATE was entered during Lina config apply, so that the
	 * next deployment mode trigger takes CD back to LINA_CONFIG_APPLY state,
	 * and retries initialization.
	 */
	public void handleColdStateDuringLinaApply(){
		
		isLinaConfigApplyState = true;
		
		// The flag must be set before doIt so that the mode trigger produced by this retry is
		// redirected to the Lina config apply state.
		doIt();
	
	}
	
	/**
	 * The fixed 3000 ms wait is independent of sleepTime, and the no-argument doIt that follows
	 * adds no further delay.
	 */
	public void handleColdStateWithDelay(){

		try{
			Thread.sleep(3000);
		}
		catch(Exception exp){
		}
				
		doIt();		
	}
	
	/**
	 * The first call sends the registration request to Lina. Once registered, it queues
	 * CLUSTER_REGISTRATION_SUCCESS at once, with the Lina publish endpoint as payload, much like a
	 * successful reply and without another Lina round trip.
	 */
	public void registerForLinaClusteringEvents(){
		if (!registeredWithLina){
			getLinaCommunicator().sendClusterRegistrationRequest();
		}
		else{
			insertResponseTriggerIntoQ(new ResponseTrigger(
					FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_REGISTRATION_SUCCESS), String.class,
					EndPointMapper.getEndPointMapper().getLinaPublishServerEndpoint()));
		}
	}
	
	public void getLinaInterfaceEntriesFromLina(){
		logger.info("Sending LinaInterfaceTable query to Lina");
		getLinaCommunicator().sendLinaInterfaceChangesQueryToLina();
	}

	/**
	 * When the config apply flag is set, the mode trigger is neither stored nor acted on.
	 * GOTO_LINA_CONFIGAPPLY_STATE is pushed to the head of the queue, with the mode trigger's name
	 * as payload, so it runs before any triggers already queued.
	 */
	public void handleDeploymentModeTrigger(FsmTrigger trigger){
		if(this.isLinaConfigApplyState)
		{
			//set flag to false before leaving this state
			isLinaConfigApplyState = false;
			//Queue a trigger at the head of the Q to take CD to LINA_CONFIG_APPLY Stage
			ResponseTrigger newTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_LINA_CONFIGAPPLY_STATE), String.class, trigger.getTriggerName().toString());
			insertResponseTriggerIntoHeadOfQ(newTrigger);		
		}
			else
			{
				// The trigger must be stored before registering, because the registration response
				// handler switches on it.
				deploymentModeTrigger = trigger;
				registerForLinaClusteringEvents();
			}	
	}

	public void handleClusterRegistrationResponse(String linaEventChannel){

		// Set first, so any later registerForLinaClusteringEvents queues success directly instead
		// of asking Lina again.
		this.registeredWithLina = true;

		FsmTrigger trigger = null;
		
		//Return variable used to store return status of checkAndInitRSynch()
		int status = 0;
		
		CDInitializationStatus cdInitializationStatus = new CDInitializationStatus();

		// Each known mode picks its own init trigger and reported state and saves HA state. For
		// example, STANDBY_HA_MODE gives GOTO_STANDBY_INIT_STATE and STANDBY_INIT_STATE. The
		// standby and cluster slave cases also send a cluster registration heartbeat to Lina.
		switch(deploymentModeTrigger.getTriggerName()){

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
			getLinaCommunicator().sendClusterRegistrationHeartbeat();
			break;
		
		case CLUSTER_MASTER_MODE:
			trigger = FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_MASTER_INIT_STATE);
			storeHaState();
			// Rsync starts only when the property is exactly "true" (the default is "false"). A
			// non-zero return from checkAndInitRSynch is only logged, and the init transition
			// still goes ahead.
			logger.info("Rsync based File Transfer Enabled:"+NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
			if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")){
				status = RsyncUtil.checkAndInitRSynch();

				if (status == 0)
					logger.info("Rsync Service enabled Successfully");
				else
					logger.error("Rsync Service cannot be enabled. This may cause Cluster deploys to fail");
			}
			cdInitializationStatus.setCdState(CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_MASTER_INIT_STATE);
			break;
		
		case CLUSTER_SLAVE_MODE:
			trigger = FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLUSTER_SLAVE_INIT_STATE);
			storeHaState();
			logger.info("Rsync based File Transfer Enabled:"+NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
			if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true")){
				status = RsyncUtil.checkAndInitRSynch();

				if (status == 0)
					logger.info("Rsync Service enabled Successfully");
				else
					logger.error("Rsync Service cannot be enabled. This wil cause Cluster deploys to fail");
			}
			cdInitializationStatus.setCdState(CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_SLAVE_INIT_STATE);
			getLinaCommunicator().sendClusterRegistrationHeartbeat();
			break;
			
		// An unknown mode leaves trigger null, so no transition is queued and no init status is
		// sent.
		default:
			logger.error("Unknown Trigger received in cold state trigger type=" + deploymentModeTrigger.getTriggerName());
			break;
		}

		// The init trigger goes to the head of the queue so the transition runs before pending
		// triggers, and CCM is told COMPLETED only after it is queued.
		if (trigger != null){
			logger.debug("TRACE: TRIGGER = "+deploymentModeTrigger.getTriggerName()+"  FIRING TRIGGER "+trigger.getTriggerName());
			insertResponseTriggerIntoHeadOfQ(new ResponseTrigger(trigger));
			cdInitializationStatus.setStatus(CDInitializationStatus.CD_INITIALIZATION_STATUS.COMPLETED);
			getCcmCommunicator().sendCDInitializationStatusMessage(cdInitializationStatus);
		}
		else{
			logger.error("Unknown trigger received not adding it to trigger Q" + deploymentModeTrigger.getTriggerName());		
		}	

		// Needed to get the current Lina Interface entries into CD after
		// startup
		getLinaInterfaceEntriesFromLina();

	}

	/**
	 * This method is used to set the sleep time before retrying
	 * initialization.
	 *
	 * @param sleepTime
	 */
	public void setSleepTime(long sleepTime) {
		// The value must not be negative: Thread.sleep rejects negatives with
		// IllegalArgumentException, which doIt does not catch. Zero removes the retry delay.
		this.sleepTime = sleepTime;
	}

	/**
	 * This method is used to store the HA state for the current deployment
	 * mode.
	 *
	 */
	public void storeHaState() { 
		// Branches on the mode held in DeploymentInfo, not on the FSM trigger. Every known mode
		// saves exactly one HaState; an unknown mode saves nothing.
		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		StateStore stateStore = StateStore.getStateStoreInstance();
		HaState haState ;
		HaState.HA_NODE_ROLE role;

		switch (deploymentInfo.getDeploymentMode()){

		case SINGLE_DEVICE_MODE:
			/*
			 * If the HA bootstrap state is set, retain the loaded entry and
			 * update only node role, runtime mode and FSM state. Otherwise
			 * create a new standalone entry.
			 */
			haState = stateStore.loadHaState();


			// With the bootstrap flag set, the loaded pair name and bootstrap state are kept and
			// only the role, Lina FSM state and runtime mode change. This branch also clears
			// haSetupInProgress.
			if((HelperUtils.isHADeviceBootStrapStateSet())){
				logger.debug("Retaining old HA Bootstrap state");
				haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
				haState.setLinaFsmState(deploymentInfo.getHaNodeState());
				haState.setRuntimeCdMode(deploymentInfo.getDeploymentMode());
				deploymentInfo.setHaSetupInProgress(false);
			}
			else{
				haState = new HaState("NGFW_STANDALONE", HaState.HA_NODE_ROLE.STANDALONE, HaState.HA_BOOTSTRAP_STATE.STANDALONE, deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
			}
			stateStore.saveHaState(haState);
			break;

		case HA_ACTIVE:

			haState = stateStore.loadHaState();
			// PRIMARY or SECONDARY comes from DeploymentInfo, not from any stored entry.
			role = deploymentInfo.isNodeHaPrimary() ? HaState.HA_NODE_ROLE.PRIMARY : HaState.HA_NODE_ROLE.SECONDARY;
			/*
			 * If an existing entry is present and it is not in standalone
			 * mode, update only node role, runtime mode and FSM state.
			 * Otherwise create a new entry.
			 */
			if ((haState != null ) && !(haState.getPairName().isEmpty()) && !"NGFW_STANDALONE".equals(haState.getPairName())){

				// An entry counts as an existing pair only if it is non-null, has a non-empty pair
				// name, and that name is not "NGFW_STANDALONE". For example, an entry left from
				// standalone mode is replaced by a new "NGFW_HA_PAIR" entry in PAIRED bootstrap
				// state.
				haState.setNodeRole(role);
				haState.setLinaFsmState(deploymentInfo.getHaNodeState());
				haState.setRuntimeCdMode(deploymentInfo.getDeploymentMode());
			}
			else{

				haState = new HaState("NGFW_HA_PAIR", role, HaState.HA_BOOTSTRAP_STATE.PAIRED, deploymentInfo.getHaNodeState(), deploymentInfo.getDeploymentMode());
			}
			stateStore.saveHaState(haState);
			break;
			// The standby branch follows the active rules. In addition, a kept entry still in
			// PAIRING moves to PAIRED once Lina reports HA_STATE_STANDBY.
			case HA_STANDBY:
				//load HA state and update it with latest values
			haState = stateStore.loadHaState();
			role = deploymentInfo.isNodeHaPrimary() ? 
					HaState.HA_NODE_ROLE.PRIMARY : HaState.HA_NODE_ROLE.SECONDARY;
				//retain old state if valid one exists. Else create a fresh state. Same as active
				if ((haState != null ) && !(haState.getPairName().isEmpty()) 
							&& !"NGFW_STANDALONE".equals(haState.getPairName())){
				haState.setNodeRole(role);
				haState.setLinaFsmState(deploymentInfo.getHaNodeState());
				haState.setRuntimeCdMode(deploymentInfo.getDeploymentMode());
				//bootstrap state management.
				if ((deploymentInfo.getHaNodeState() == HaNodeState.HA_STATE_STANDBY ) 
						&& (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING))
				{
					logger.debug("setting bootstrap state to PAIRED as node is standby ready");
					haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
				}
			} else {
				//create a new HA state
					haState = new HaState("NGFW_HA_PAIR", role,
						HaState.HA_BOOTSTRAP_STATE.PAIRED, deploymentInfo.getHaNodeState(),
							deploymentInfo.getDeploymentMode());
				}
					stateStore.saveHaState(haState);
					break;

		// Cluster entries are always rebuilt from the cluster name, with any stored entry ignored:
		// the master gets PRIMARY, the slave gets SECONDARY, and both get CLUSTER_PAIRED.
		case CLUSTER_MASTER:
			//directly create a new HA state object every time
			haState = new HaState(deploymentInfo.getClusterName(), HaState.HA_NODE_ROLE.PRIMARY,
					HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED, deploymentInfo.getHaNodeState(),
					deploymentInfo.getDeploymentMode());
			stateStore.saveHaState(haState);
			break;

		case CLUSTER_SLAVE:
			//directly create a new HA state object every time
			haState = new HaState(deploymentInfo.getClusterName(), HaState.HA_NODE_ROLE.SECONDARY,
					HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED, deploymentInfo.getHaNodeState(),
					deploymentInfo.getDeploymentMode());
			stateStore.saveHaState(haState);
			break;
		default:
			logger.debug("Unknown deployment mode, skipping HA State store");
			break;

		}	

	}
	
	/**
	 * This overloads, and does not override, the base two-argument version. It acts only when the
	 * config apply flag is set, sending the FSM back to the Lina config apply state with the error
	 * message as payload; otherwise it does nothing.
	 */
	public void handleClusterHoldAbortAndTimeouts(String errorResponseMessage) {
		if(this.isLinaConfigApplyState)
		{
			//set flag to false before leaving this state
			isLinaConfigApplyState = false;
			//Queue a trigger at the head of the Q to take CD to LINA_CONFIG_APPLY Stage
			ResponseTrigger newTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_LINA_CONFIGAPPLY_STATE), String.class, errorResponseMessage);
			insertResponseTriggerIntoHeadOfQ(newTrigger);		
		}

	}

}
