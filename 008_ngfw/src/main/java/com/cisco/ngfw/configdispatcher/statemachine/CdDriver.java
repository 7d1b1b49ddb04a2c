package com.cisco.ngfw.configdispatcher.statemachine;

import com.cisco.ngfw.configdispatcher.configurator.StateMachineConfiguratorImpl;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaEventHandlerIf;
import com.cisco.ngfw.configdispatcher.interfaces.StateMachineConfiguratorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.github.oxo42.stateless4j.StateMachine;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * CdDriver holds the configuration dispatcher state machine and the trigger deque.
 */

public class CdDriver implements Runnable {

    /**
     * The four-argument constructor does not create stateMachine; it stays null until
     * setStateMachine or resetStateMachine runs, so getState and isCdInit throw
     * NullPointerException before that.
     */
    private static final Logger logger = Logger.getLogger(CdDriver.class);
    /**
     * Not read inside this class.
     */
    public static final int TIMEOUT = 500;

    private StateMachine<FsmState, FsmTrigger> stateMachine;
    private StateMachineConfiguratorInterface stateMachineConfigurator;
    private BlockingDeque<ResponseTrigger> deque;
    /**
     * Volatile because shutdown() is called from another thread while run() loops on this flag.
     */
    private volatile boolean shutDown = false;
    /**
     * Volatile so a value set by one thread is seen by readers on other threads.
     */
    private volatile boolean recoveryTriggered = false;
    /**
     * Volatile so other threads see the current count; each reset adds one while holding the lock.
     */
    private volatile int fsmResetCounter;
    private CcmCommunicatorInterface ccmCommunicatorInterface;
    private LinaEventHandlerIf linaEventHandler;

    /**
     * Constructor for CDDriver that builds its own state machine configurator.
     *
     * @param linaCommunicator  LinaCommunicator
     * @param appCommunicator   AppCommunicator
     * @param ccmCommunicator   CcmCommunicator
     * @param deque             deque of response triggers
     * @param linaEventHandler  LinaEventHandler
     */
    public CdDriver(LinaCommunicatorInterface linaCommunicator, AppCommunicatorInterface appCommunicator, CcmCommunicatorInterface ccmCommunicator,
            BlockingDeque<ResponseTrigger> deque, LinaEventHandlerIf linaEventHandler ) {
        this.deque = deque;
        this.linaEventHandler = linaEventHandler;
        this.ccmCommunicatorInterface = ccmCommunicator;
        // The configurator owns the same deque, so triggers it enqueues are the ones this driver
        // clears on reset.
        this.stateMachineConfigurator = new StateMachineConfiguratorImpl(linaCommunicator,ccmCommunicator,appCommunicator,deque);
        this.fsmResetCounter = 0; // Reset the counter initially
    }

    /**
     * Constructor taking an already built state machine configurator. Note the difference in parameters
     * 
     * @param deque                     deque of response triggers
     * @param ccmCommunicatorInterface  CcmCommunicator
     * @param stateMachineConfigurator  state machine configurator
     * @param linaEventHandler          LinaEventHandler
     */
    public CdDriver(BlockingDeque<ResponseTrigger> deque, CcmCommunicatorInterface ccmCommunicatorInterface,
            StateMachineConfiguratorInterface stateMachineConfigurator, LinaEventHandlerIf linaEventHandler) {
        // This constructor leaves fsmResetCounter at the default 0 and builds no configurator; the
        // one passed in is used as is.
        this.deque = deque;
        this.ccmCommunicatorInterface = ccmCommunicatorInterface;
        this.stateMachineConfigurator = stateMachineConfigurator;
        this.linaEventHandler = linaEventHandler;
    }
    
    /**
     * Replaces the FSM with a fresh instance, clears pending triggers and
     * fails any ongoing deployment.
     */
    private synchronized void resetStateMachine() {
        // Counted before any other reset step, so a reset interrupted while enqueuing is still
        // counted.
        fsmResetCounter++; 
        // Create new instance of State Machine to replace with one in old CD Driver
        this.stateMachine = this.stateMachineConfigurator.resetStateMachine();
        try {
            logger.info("Resetting Configuration Dispatcher FSM");
            logger.info("FSM has been reset " + this.getFsmResetCounter() +" times");

            // Clearing comes before SUCCESS is added, so SUCCESS ends up as the only pending
            // trigger.
            this.deque.clear(); // after abnormal exit, clear all events

            this.linaEventHandler.reset();
            // A reset interrupts any HA setup, so the flag is cleared to keep later flows from
            // treating it as still running.
            if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
                DeploymentInfo.getDeploymentInfo().setHaSetupInProgress(false);
                logger.debug("Due to abnormal FSM reset, setting haSetupInProgress to false on device ");
            }
            
            // UM is told the deployment failed, since the fresh FSM no longer tracks it; if none
            // is running, nothing is sent.
            if (this.ccmCommunicatorInterface.isDeploymentOngoing()) {
                String failureLogsForUM = "Terminating deployment due to internal reset.Re-initiate deployment after some time";
                this.ccmCommunicatorInterface.sendDeploymentStatus(
                        HelperUtils.getDeploymentStatusForUM(failureLogsForUM, DeploymentStatus.Status.FAILURE));
            }
            // Placed last so the new FSM sees one SUCCESS after the cleanup above; putLast may
            // block on a bounded deque, hence InterruptedException.
            this.insertSuccessTriggerInDeque();
        } catch (InterruptedException e) {
            // If interrupted, the state machine has already been replaced, but later steps may not
            // have run.
            logger.error("CD Driver Thread was interrupted when reinitializing FSM ", e);
        }
    }

    private void insertSuccessTriggerInDeque() throws InterruptedException {
        this.deque.putLast(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS)));
    }

    /**
     * Spins until shutdown is requested and the deque is empty
     */
    @Override
    public void run() {
        // Busy-waits with an empty body and uses CPU the whole time; it ends only after shutdown()
        // is called and the deque has drained, so entries still pending keep the thread running.
        while (!shutDown || !deque.isEmpty()) {
        }
        logger.info("CD Driver thread stopping.");
    }

    /**
     * Sets the shutdown flag
     */
    public void shutdown() {
        this.shutDown = true;
    }

    /**
     * @return stateMachineConfigurator
     */
    public StateMachineConfiguratorInterface getStateMachineConfigurator() {
        return stateMachineConfigurator;
    }

    /**
     *
     * @return stateMachine
     */
    public StateMachine<FsmState, FsmTrigger> getStateMachine() {
        return stateMachine;
    }

    public void setStateMachine(StateMachine<FsmState, FsmTrigger> stateMachine) {
        this.stateMachine = stateMachine;
    }

    /**
     *
     * @return deque
     */
    public BlockingDeque<ResponseTrigger> getDeque() {
        return deque;
    }

    public void setDeque(BlockingDeque<ResponseTrigger> deque) {
        this.deque = deque;
    }

    public FsmState getState() {
        return this.stateMachine.getState();
    }

    /**
     *
     * @return true if the current state of FSM is one of the init states.
     */
    public boolean isCdInit() {
        // Reads getState() once for each comparison; stateMachine must be set before this is
        // called.
        return ((this.getState().getStateName() == EnumeratedStates.INIT) || (this.getState().getStateName() == EnumeratedStates.ACTIVE_INIT_STATE)
                || (this.getState().getStateName() == EnumeratedStates.STANDBY_INIT_STATE)
                || (this.getState().getStateName() == EnumeratedStates.CLUSTER_MASTER_INIT_STATE)
                || (this.getState().getStateName() == EnumeratedStates.CLUSTER_SLAVE_INIT_STATE));
    }

    /**
     *
     * @return fsmResetCounter
     */
    public int getFsmResetCounter() {
        return fsmResetCounter;
    }

    /**
     *
     * @return recoveryTriggered
     */
    public boolean isRecoveryTriggered() {
        return recoveryTriggered;
    }

    /**
     * Marks whether a recovery has been triggered
     * @param recoveryTriggered
     */
    public void setRecoveryTriggered(boolean recoveryTriggered) {
        this.recoveryTriggered = recoveryTriggered;
    }

}
