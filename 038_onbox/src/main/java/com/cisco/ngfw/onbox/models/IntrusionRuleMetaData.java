/*
 * Holds the default and current state of one intrusion rule, whether it was enabled only because
 * of a dependency, and the preprocessor names it depends on, copying the dependency array on the
 * way in and on the way out.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

/**
 * Metadata of an intrusion rule.
 */
public class IntrusionRuleMetaData {

    IntrusionRuleState defaultState;
    IntrusionRuleState state;
    /**
     * Starts as FALSE rather than null, though the setter accepts null.
     */
    Boolean enabledDueToDependency = Boolean.FALSE;
    String[] preProcessorDependencies = null;

    public IntrusionRuleMetaData() {
    }

    public IntrusionRuleState getDefaultState() {
        return defaultState;
    }

    public void setDefaultState(IntrusionRuleState defaultState) {
        this.defaultState = defaultState;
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

    public String[] getPreProcessorDependencies() {
        if (preProcessorDependencies == null) {
            return null;
        } else {
            return preProcessorDependencies.clone();
        }
    }

    public void setPreProcessorDependencies(String[] preProcessorDependencies) {
        // A null argument is ignored, so once set the dependencies cannot be cleared back to null
        // through this setter.
        if (preProcessorDependencies != null) {
            this.preProcessorDependencies = preProcessorDependencies.clone();
        }
    }
}
