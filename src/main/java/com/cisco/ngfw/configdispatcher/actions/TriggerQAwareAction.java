/*
 * Base for actions that drive the state machine by putting ResponseTriggers into a BlockingDeque
 * passed in at construction and shared with whatever consumes it. Most inserts go to the tail;
 * insertResponseTriggerIntoHeadOfQ places one ahead of those already waiting. Bare triggers and
 * transitions are wrapped into a ResponseTrigger before they are queued, with a transition
 * attached as an FsmTransition payload.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.transitions.FsmTransition;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Action Class that is aware of the config dispatcher trigger queue.
 * This may or may not be communicator aware.
 */
public abstract class TriggerQAwareAction {
    private static final Logger logger = Logger.getLogger(TriggerQAwareAction.class);
    /**
     * The deque is set once in the constructor and every insert method writes to it.
     */
    private BlockingDeque<ResponseTrigger> deque;

    public TriggerQAwareAction(BlockingDeque<ResponseTrigger> deque)
    {
        this.deque = deque ;
    }

    /**
     * Function to insert a trigger into triggerQ
     */
    private void insertTriggerIntoQ(FsmTrigger trigger) {
        insertResponseTriggerIntoQ(new ResponseTrigger(trigger));
    }

    /**
     * Function to insert a response trigger into triggerQ
     */
    public void insertResponseTriggerIntoQ(ResponseTrigger responseTrigger) {
        try {
            logger.trace("Pushing trigger into tail of Q " + responseTrigger.getTrigger());
            // putLast waits while a capacity-bound deque is full; if the thread is interrupted the
            // trigger is not queued and only an error is logged.
            deque.putLast(responseTrigger);
        } catch (InterruptedException e) {
            logger.error("Exception putting resp trigger to tail of Trigger Q ", e);
        }
    }

    public void insertResponseTriggerIntoHeadOfQ(ResponseTrigger responseTrigger) {
        try {
            logger.trace("Pushing trigger into head of Q " + responseTrigger.getTrigger());
            // Head insertion has the same interrupt handling: the trigger is lost and only logged.
            deque.putFirst(responseTrigger);
        } catch (InterruptedException e) {
            logger.error("Exception putting resp trigger to head of Trigger Q ", e);
        }
    }

    // Convenience functions to insert simple trigger (no associated object) into deque
    public void fireSuccessEvent() { insertTriggerIntoQ(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS));}

    private void insertTransitionIntoTriggerQ(FsmTrigger trigger, FsmTransition transition) {
        logger.trace("Pushing transition trigger into Q ");
        // The transition is attached with its class so the consumer can read it back as an
        // FsmTransition.
        insertResponseTriggerIntoQ(new ResponseTrigger(trigger, FsmTransition.class, transition));
    }

    public void insertSuccessTriggerWithTransitionIntoTriggerQ(FsmTransition transition){
        insertTransitionIntoTriggerQ(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SUCCESS), transition);
    }
}
