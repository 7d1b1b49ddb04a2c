package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;

import java.util.concurrent.BlockingDeque;

/*
 * Reuses the HA Active init actions unchanged.
 */

public class ClusterMasterInitStateActions extends HaActiveInitStateActions {

	/**
	 * This is the constructor for the ClusterMasterInit Actions.
	 * 
	 * 
	 * @param linaCommunicator
	 *            The instance of Cluster Master Init actions uses to
	 *            communicate with LINA.
	 * @param ccmCommunicator
	 *            The instance of the cluster Master Init actions uses to
	 *            communicate with CCM.
	 * @param appCommunicator
	 *            The instance of the  cluster Master Init actions uses to
	 *            communicate with the applications.
	 * @param responseTriggerQueue
	 *            The trigger queue to save response triggers to.
	 */
	public ClusterMasterInitStateActions(
			LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> responseTriggerQueue) {
		// The cluster master init state adds no behaviour of its own; anything that changes
		// HaActiveInitStateActions changes cluster master init as well.
		super(linaCommunicator, ccmCommunicator, appCommunicator,
				responseTriggerQueue);
	}

}
