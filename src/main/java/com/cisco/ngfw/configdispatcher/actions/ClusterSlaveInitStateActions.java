/*
 * Cluster slave init reuses the HA standby init actions unchanged and adds no behaviour of its
 * own, so any change to the standby init handling also applies to cluster slaves.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;

import java.util.concurrent.BlockingDeque;

/**
 * Class defining actions for Cluster-Slave-Init State
 */
public class ClusterSlaveInitStateActions extends HaStandbyInitStateActions {

    /**
     * The four collaborators are passed straight through to the standby init actions.
     */
    public ClusterSlaveInitStateActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }
}
