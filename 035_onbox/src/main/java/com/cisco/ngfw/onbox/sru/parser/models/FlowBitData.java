/*
 * Holds one resolved flowbit-to-rule link: the flowbit name, its state and the rule's UUID;
 * FlowBitProcessor stores these in a SQLite-backed list and passes them in batches to
 * addFlowBitRuleRelation.
 */
package com.cisco.ngfw.onbox.sru.parser.models;

import com.cisco.ngfw.onbox.models.sru.models.FlowBitState;

import java.io.Serializable;

/**
 * Flowbit name and state belonging to an intrusion rule.
 */
public class FlowBitData implements Serializable { //holds flowbit name, state and rule uuid

    private String name;
    private FlowBitState state;
    private String ruleUuid;

    public FlowBitData(){}
    /**
     * When built by processCache, name is never null, because entries without a name are skipped
     * before this constructor is called.
     */
    public FlowBitData(final String name, final FlowBitState state, final String ruleUuid){
        super();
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
