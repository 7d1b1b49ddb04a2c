/*
 * Wraps one EnumeratedStates value as a mutable state object whose string form is the enum's text.
 */
package com.cisco.ngfw.configdispatcher.states;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;

public class FsmState {
    
    private EnumeratedStates stateName;
    
    public FsmState(EnumeratedStates stateName ) {
        this.stateName = stateName;
    }
    
    public EnumeratedStates getStateName() {
        return stateName;
    }
    
    public void setStateName(EnumeratedStates stateName) {
        this.stateName = stateName;
    }

    @Override
    public String toString() {
        // Throws NullPointerException if the state name is null.
        return this.stateName.toString();
    }

}
