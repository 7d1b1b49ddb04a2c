/*
 * A subinterface, with a numeric id, an optional VLAN tag and a presence flag. It is a contained
 * object in an ordered chain through outgoing NEXT links, and a transient rulePosition gives its
 * place in that chain. Bean validation enforces the id and VLAN ranges.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruption;
import com.cisco.ngfw.onbox.relations.Next;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Relationship;
import org.neo4j.ogm.annotation.Transient;

public class SubInterface
extends InterfaceBase
implements ContainedObject, SyncToPerl, TrafficInterruption {

    public static final int MINIMUM_ID = 1;
    public static final long MAXIMUM_ID = 4294967295L;

    /**
     * null stands for "no VLAN". The range check on vlan lets a null value through.
     */
    public static final Integer NO_VLAN_ID = null;
    public static final int MINIMUM_VLAN_ID = 1;
    public static final int MAXIMUM_VLAN_ID = 4094; // guaranteed to be less than 0xFFF because
                                                    // of the VLAN header details

    private static final long serialVersionUID = -4870014729973318527L;

    @NotNull
    @Range(max = 4294967295L, min = 1L, message = "VAL.invalidRange")
    @JsonProperty(value = "subIntfId")
    private long subinterfaceId;

    /**
     * In JSON this field is named "vlanId". Set values must lie between 1 and 4094.
     */
    @Range(max = MAXIMUM_VLAN_ID, min = MINIMUM_VLAN_ID, message = "VAL.invalidRange")
    @JsonProperty(value = "vlanId")
    private Integer vlan;

    @JsonIgnore
    @Relationship(type = "NEXT", direction = "OUTGOING")
    private List<Next> nextRelationships = new ArrayList<>();

    /**
     * Starts as TRUE, so objects built in code count as present.
     */
    private Boolean present = Boolean.TRUE;

    /**
     * rulePosition is not persisted. With NON_DEFAULT it is left out of JSON while it is 0.
     */
    @Transient
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @FtsIgnore
    private int rulePosition;

    public long getSubinterfaceId() {
        return subinterfaceId;
    }

    public void setSubinterfaceId(long subinterfaceId) {
        this.subinterfaceId = subinterfaceId;
    }

    public Integer getVlan() {
        return vlan;
    }

    public void setVlan(Integer vlan) {
        this.vlan = vlan;
    }

    @Override
    public List<Next> getNextRelationships() {
        return nextRelationships;
    }

    public void setNextRelationships(List<Next> nextRelationships) {
        this.nextRelationships = nextRelationships;
    }

    public int getRulePosition() {
        return rulePosition;
    }

    public void setRulePosition(int rulePosition) {
        this.rulePosition = rulePosition;
    }

    /**
     * This may not be defined at deserialization time, so is Boolean, not boolean.
     *
     * @return true if this subinterface has a matching interface.
     */
    public Boolean getPresent() {
        return present;
    }

    public void setPresent(Boolean present) {
        this.present = present;
    }
}
