/*
 * Logs its message and saves its configured state to the StateStore each time the FSM runs it.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.store.StateStore;

public class DefaultEntryAction extends ActionImpl{

	protected final EnumeratedStates state;

	public DefaultEntryAction(String message, EnumeratedStates state){
		super(message);
		this.state = state;
	}
	
	@Override
	public void doIt() {
		logger.info(message);
		StateStore.getStateStoreInstance().saveCdState(state);
	}
}
