/*
 * Connects two state-machine transitions to the shared outbound trigger queue. The transition that
 * carries a StartDeployment message passes that message on under the APPLY_APP_CONFIGURATION
 * trigger. The no-argument transition only signals success through the inherited helper.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ApplyStateActions extends CommunicatorAwareAction implements Action, Action1<StartDeployment> {

    private static final Logger logger = Logger.getLogger(ApplyStateActions.class);

    /**
     * This class calls none of the three communicators itself; they and the queue go straight to
     * the superclass constructor.
     */
    public ApplyStateActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator,
                             AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> outMsgQ) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, outMsgQ);
    }

    /**
     * Does not apply anything itself; it queues APPLY_APP_CONFIGURATION with the message so the
     * state machine moves on to the app apply step.
     */
    @Override
    public void doIt(StartDeployment startDeploymentMessage) {
        // The trigger is built with StartDeployment as its type and the message as its value, so
        // the same deployment object travels on to the next transition.
        ResponseTrigger responseTrigger = new ResponseTrigger(
                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIGURATION),
                StartDeployment.class,
                startDeploymentMessage);
        // The trigger is queued rather than acted on here, so the move to the app step happens
        // only when the queue is read.
        insertResponseTriggerIntoQ(responseTrigger);
    }

    /**
     * The no-argument transition simply reports success.
     */
    @Override
    public void doIt() {
        fireSuccessEvent();
    }
}
