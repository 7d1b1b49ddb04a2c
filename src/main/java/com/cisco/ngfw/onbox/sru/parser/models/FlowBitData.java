package com.cisco.ngfw.onbox.sru.parser.models;

import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;

/**
 *  Class to carry the flowbit relationship to intrusion rules.
 */

public class FlowBitData {

    /**
     * Name of the FlowBit.
     */
    private String name;

    /**
     * State of the FlowBit in the rule.
     */
    private FlowBitState state;

    /**
     * Rule uuid
     */
    private  String ruleUuid;

    /**
     * No-arg constructor leaves every field null, so callers must set name, state and rule uuid
     * before use.
     */
    public FlowBitData(){
    }

    /**
     * Convenience constructor used when a rule-to-flowbit link is built from the cache; all three
     * fields are stored as given, with no null checks.
     */
    public FlowBitData(String name, FlowBitState state, String ruleUuid){
        this.name = name;
        this.state = state;
        this.ruleUuid = ruleUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public FlowBitState getState() {
        return state;
    }

    public void setState(FlowBitState state) {
        this.state = state;
    }

    public String getRuleUuid() {
        return ruleUuid;
    }

    public void setRuleUuid(String ruleUuid) {
        this.ruleUuid = ruleUuid;
    }
}
