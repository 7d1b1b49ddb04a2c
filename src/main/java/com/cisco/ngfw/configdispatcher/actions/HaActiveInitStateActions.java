/*
 * Reuses the single-device init state actions for an HA active node, changing only the trigger
 * that a deployment request produces.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.messages.StartDeployment;

import java.util.concurrent.BlockingDeque;

public class HaActiveInitStateActions extends SingleDeviceInitStateActions{

	public HaActiveInitStateActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator, AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> deque) {
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}
	
	/**
	 * Replaces the parent's trigger choice: each StartDeployment is wrapped, unchanged, in a
	 * CLUSTER_HOLD_LINA_TRIGGER, so deployments on the active node take the cluster hold path.
	 */
	@Override
    protected ResponseTrigger getResponseTrigger(StartDeployment startDeploymentInfo)
    {
	    return new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_HOLD_LINA_TRIGGER), 
	            StartDeployment.class,startDeploymentInfo);
    }
}
