/*
 * Resets the persisted HA state to standalone. It loads HaState from the StateStore instance, sets
 * the bootstrap state, Lina FSM state, node role, pair name and runtime mode to standalone or
 * disabled values, and saves it back. The phase always reports success.
 */
package com.cisco.ngfw.cd.phases.rollback;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;

public class HaStateRollback extends AbstractDeploymentPhase {

	@Override
	public void onError(String error, DeploymentContext context) {

	}

	@Override
	public boolean phaseExecute() 
	{
		StateStore stateStore = StateStore.getStateStoreInstance();
		HaState haState = stateStore.loadHaState();
		haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
		haState.setLinaFsmState(HaNodeState.HA_STATE_DISABLED);
        haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
        haState.setPairName("NGFW_STANDALONE");
		haState.setRuntimeCdMode(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE);
		// The loaded object is changed in place, and the store keeps the changes only through this
		// save.
		stateStore.saveHaState(haState);
		return true;
	}

}
