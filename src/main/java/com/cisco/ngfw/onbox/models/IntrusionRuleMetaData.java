/*
 * Mutable holder for a rule's default and current state, whether it was switched on because of a
 * dependency, and its preprocessor dependency names. Unlike IntrusionRuleInfo, the array is stored
 * and returned as the same reference, so a caller's later edits to it show up here.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

public class IntrusionRuleMetaData {
    IntrusionRuleState defaultState;
    IntrusionRuleState state;
    /**
     * Starts as false, but the setter accepts null, so after setEnabledDueToDependency(null) the
     * getter returns null.
     */
    Boolean enabledDueToDependency = false;
    String[] preProcessorDependencies = null;

    public IntrusionRuleState getDefaultState() {
        return defaultState;
    }
    /**
     * Despite the parameter name, this sets defaultState and leaves the current state unchanged.
     */
    public void setDefaultState(IntrusionRuleState state) {
        this.defaultState = state;
    }

    public IntrusionRuleState getState() {
        return state;
    }
    public void setState(IntrusionRuleState state) {
        this.state = state;
    }
    public Boolean getEnabledDueToDependency() {
        return enabledDueToDependency;
    }
    public void setEnabledDueToDependency(Boolean isDepState) {
        enabledDueToDependency = isDepState;
    }
    
    /**
     * @return preProcessorDependencies
     */
    public String[] getPreProcessorDependencies() {
        return this.preProcessorDependencies;
    }
    
    /**
     * @param preProcessorDependencies
     */
    public void setPreProcessorDependencies(String[] preProcessorDependencies) {
        this.preProcessorDependencies = preProcessorDependencies;
    }
}
