package com.cisco.ngfw.configdispatcher.statemachine;

import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.configurator.StateMachineConfiguratorImpl;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaEventHandlerIf;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.states.FsmStateSingletonFactory;
import com.cisco.ngfw.configdispatcher.store.CdState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.StateMachine;

import java.util.Deque;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CdDriver implements Runnable {
	private static final Logger logger = Logger.getLogger(CdDriver.class);
	public static final int TIMEOUT = 500;
	private StateMachine<FsmState, FsmTrigger> stateMachine;
	private StateMachineConfiguratorInterface stateMachineConfigurator;
	private BlockingDeque<ResponseTrigger> deque;
	private volatile boolean shutDown = false;
	private volatile boolean recoveryTriggered = false;
	private volatile int fsmResetCounter;
	private CcmCommunicatorInterface ccmCommunicatorInterface;
	private LinaEventHandlerIf linaEventHandler;

	public CdDriver(LinaCommunicatorInterface linaCommunicator,
			AppCommunicatorInterface appCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			BlockingDeque<ResponseTrigger> deque,
			LinaEventHandlerIf linaEventHandler) {
		this.deque = deque;
		this.linaEventHandler = linaEventHandler;
		this.ccmCommunicatorInterface = ccmCommunicator;
		this.stateMachineConfigurator = new StateMachineConfiguratorImpl(
				linaCommunicator, ccmCommunicator, appCommunicator, deque);
		// The second constructor leaves fsmResetCounter at its default of 0 as well.
		this.fsmResetCounter = 0;
		initStateMachine();

	}

	public CdDriver(BlockingDeque<ResponseTrigger> deque,
			CcmCommunicatorInterface ccmCommunicatorInterface,
			StateMachineConfiguratorInterface stateMachineConfigurator,
			LinaEventHandlerIf linaEventHandler) {
		this.deque = deque;
		this.ccmCommunicatorInterface = ccmCommunicatorInterface;
		this.stateMachineConfigurator = stateMachineConfigurator;
		this.linaEventHandler = linaEventHandler;
		initStateMachine();
	}

	// Statemachine is initialized when system starts.
	private synchronized void initStateMachine() {
		assert stateMachineConfigurator != null : "state machine configurator is null";
		// The recovery flag is stored so callers can later tell this start resumed an interrupted
		// deployment.
		this.setRecoveryTriggered(checkForRecovery());
		if (this.isRecoveryTriggered()) {
			logger.debug("CD Deployment recovery triggered.");
			recoverAndInitStatemachine();
		} else {
			// With no recovery, a machine already set is left alone and no start trigger is
			// queued.
			if (stateMachine == null) {
				stateMachine = stateMachineConfigurator.initStateMachine();
				try {
					logger.info("Starting Configuration Dispatcher State machine");
					// The queued SUCCESS trigger is what first moves the fresh machine out of its
					// initial state once run() starts.
					insertSuccessTriggerInDeque();
				} catch (InterruptedException e) {
					logger.error(
							"CD Driver Thread was interrupted when initializing FSM ",
							e);
				}

			}
		}
	}

	private void recoverAndInitStatemachine() {
		// Recovery always resumes at the Lina apply state, whichever of the four apply or rollback
		// states was last saved.
		EnumeratedStates stateToRecover = EnumeratedStates.LINA_CONFIG_APPLICATION_APPLY_STATE;
		this.stateMachine = this.stateMachineConfigurator
				.recoverStateMachine(FsmStateSingletonFactory
						.getFsmState(stateToRecover));

		// load current deploy msg from state store.
		StartDeployment currentDeploy = StateStore.getStateStoreInstance()
				.loadCurrentDeploy();
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars();
		clusteringDeploymentGlobalVars.setStartDeployment(currentDeploy);

		// Build a failure response trigger carrying the transaction id.
		DeploymentStatus deploymentStatusMessage = new DeploymentStatus();
		// Requires currentDeploy to be non-null; checkForRecovery returns true only after loading
		// a non-null current deploy.
		deploymentStatusMessage.setTransactionId(currentDeploy
				.getTransactionId());
		deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
		deploymentStatusMessage.setLinaOutput("");
		deploymentStatusMessage
				.setLog("Recovery triggered after restart.Lina configuration application failure log: ");
		ResponseTrigger responseTrigger = new ResponseTrigger(
				FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
				DeploymentStatus.class, deploymentStatusMessage);

		// Now move current deploy to recovered deploy
		StateStore.getStateStoreInstance().saveCurrentToRecoveredDeploy();

		try {
			// These casts assume the concrete configurator and communicator types; with the second
			// constructor's injected configurator they throw ClassCastException, which is not
			// caught here.
			StateMachineConfiguratorImpl stateConfImpl = (StateMachineConfiguratorImpl) this.stateMachineConfigurator;
			CcmCommunicatorInterface ccmCommunicator = stateConfImpl
					.getCcmCommunicator();
			Deque<StartDeployment> mq = ((CcmCommunicatorImpl) ccmCommunicator)
					.getStartDeploymentMsgQ();
			// The interrupted deployment is put back at the head of the start-deployment queue so
			// it is taken before any newer request.
			mq.addFirst(currentDeploy);
			((CcmCommunicatorImpl) ccmCommunicator).setStartDeploymentMsgQ(mq);

			// failure response trigger becomes the only entry in trigger queue.
			deque.clear();
			deque.putFirst(responseTrigger);
		} catch (InterruptedException e) {
			logger.error(
					"CD Driver Thread was interrupted when recovering FSM ", e);
		}

	}

	/**
	 * Return if recovery is required or not. Recovery is required after a
	 * reload during deployment in single device mode.
	 */
	private boolean checkForRecovery() {
		CdState cdState = StateStore.getStateStoreInstance().loadCdState();
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		// Check if any data in state store is present.
		if (cdState != null && haState != null) {
			EnumeratedStates lastState = cdState.getCdstate();
			EnumeratedDeploymentModes cdMode = haState.getRuntimeCdMode();

			// Only single device mode recovers; any other mode, or a null mode, returns false.
			if (cdMode != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
				logger.debug("CD Deployment recovery is not triggered.");
				return false;
			} else if (lastState == EnumeratedStates.APP_CONFIG_APPLICATION_APPLY_STATE
					|| lastState == EnumeratedStates.LINA_CONFIG_APPLICATION_APPLY_STATE
					|| lastState == EnumeratedStates.LINA_ROLLBACK
					|| lastState == EnumeratedStates.APP_ROLLBACK) {
				
				StartDeployment currentDeploy = StateStore
						.getStateStoreInstance().loadCurrentDeploy();
				if (currentDeploy != null) {
					return true;
				}
			}

		}
		logger.debug("CD Deployment recovery is not triggered.");
		return false;
	}

	/**
	 * The state machine is reset(restarted) when certain exceptions occur
	 * during trigger processing.
	 * 
	 * State machine is initialized when resetting.
	 * 
	 * 1) The triggers Q is cleared on reset. 2) The CD Lina event Q is cleared
	 * of any events. 3) If the reset happens during deployment processing, a
	 * failure deployment status is sent.
	 * 
	 */
	private synchronized void resetStateMachine() {
		// Counts resets over the driver's lifetime; after three resets the log shows "3 times".
		fsmResetCounter++;
		this.stateMachine = stateMachineConfigurator.resetStateMachine();
		try {
			logger.info("Resetting Configuration Dispatcher FSM");
			logger.info("FSM has been reset " + getFsmResetCounter()
					+ " times");
			// The queue and Lina events are cleared before the new start trigger is added, so
			// triggers meant for the old machine never reach the new one.
			deque.clear();
			linaEventHandler.reset();
			// If ha setup was in progress in current fsm, then set it to
			// false(for any device).
			if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
				DeploymentInfo.getDeploymentInfo().setHaSetupInProgress(false);
				logger.debug("Due to abnormal FSM reset, setting haSetupInProgress to false on device ");
			}

			// The UI is told the running deployment failed, because the reset discards its
			// progress.
			if (ccmCommunicatorInterface.isDeploymentOngoing()) {
				String failureLogsForUM = "Terminating deployment due to internal reset."
						+ "Re-initiate deployment after some time";
				ccmCommunicatorInterface.sendDeploymentStatus(HelperUtils
						.getDeploymentStatusForUM(failureLogsForUM,
								DeploymentStatus.Status.FAILURE));
			}
			// Insert a success trigger in queue.
			insertSuccessTriggerInDeque();
		} catch (InterruptedException e) {
			logger.error("CD Driver Thread was interrupted when reinitializing FSM ",
					e);
		}
	}

	private void insertSuccessTriggerInDeque() throws InterruptedException {
		// Appended at the tail, so it fires after anything already queued.
		deque.putLast(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS)));
	}

	/**
	 * Drives main Configuration Dispatcher state machine as well as Lina event
	 * state machine.
	 * 
	 * Tries to get a trigger from the queue. Move the statemachine to next
	 * state.
	 * 
	 * Has events been produced by Lina ? If so, get a hold of the next state
	 * and execute state machine for lina events.
	 * 
	 * If any exceptions occur during trigger Q processing, the exception is
	 * logged and the statemachine is reset.
	 */

	@Override
	public void run() {
		// Keeps looping after shutdown() until the trigger queue is drained, so triggers already
		// queued still fire; a steady producer keeps the loop alive.
		while (!shutDown || !deque.isEmpty()) {
			try {
				// Driver throttles itself if queue is empty.No Cpu wastage.
				ResponseTrigger responseTrigger = deque.pollFirst(TIMEOUT,
						TimeUnit.MILLISECONDS);
				if (responseTrigger != null) {
					responseTrigger.fireOnStateMachine(stateMachine);
				}
				linaEventHandler.processEvents();
			} catch (InterruptedException e) {
				logger.info("CD Driver interrupted when processing Trigger Q");
				logger.trace(e);
			} catch (Exception e) {
				logger.error("CD Driver thread encountered a generic exception ",
						e);
				resetStateMachine();
			} catch (Throwable t) {
				logger.error(
						"CD Driver thread encountered a throwable  ",
						t);
				resetStateMachine();
			}

		}
		logger.info("CD Driver thread stopping.");
	}

	public void shutdown() {
		shutDown = true;
	}

	public StateMachineConfiguratorInterface getStateMachineConfigurator() {
		return stateMachineConfigurator;
	}

	public StateMachine<FsmState, FsmTrigger> getStateMachine() {
		return stateMachine;
	}

	public void setStateMachine(StateMachine<FsmState, FsmTrigger> stateMachine) {
		this.stateMachine = stateMachine;
	}

	public BlockingDeque<ResponseTrigger> getDeque() {
		return deque;
	}

	public void setDeque(BlockingDeque<ResponseTrigger> deque) {
		this.deque = deque;
	}

	/**
	 * Throws NullPointerException if no state machine has been built.
	 */
	public FsmState getState() {
		return stateMachine.getState();
	}

	/**
	 * True for the plain init state and the active, standby, cluster master and cluster slave init
	 * states.
	 */
	public boolean isCdInit() {
		return getState().getStateName() == EnumeratedStates.INIT
				|| getState().getStateName() == EnumeratedStates.ACTIVE_INIT_STATE
				|| getState().getStateName() == EnumeratedStates.STANDBY_INIT_STATE
				|| getState().getStateName() == EnumeratedStates.CLUSTER_MASTER_INIT_STATE
				|| getState().getStateName() == EnumeratedStates.CLUSTER_SLAVE_INIT_STATE;
	}

	public int getFsmResetCounter() {
		return fsmResetCounter;
	}

	public boolean isRecoveryTriggered() {
		return recoveryTriggered;
	}

	public void setRecoveryTriggered(boolean recoveryTriggered) {
		this.recoveryTriggered = recoveryTriggered;
	}

}
