/*
 * VLAN interface model adding a required VLAN id to InterfaceBase. It is marked as not usable as
 * an HA interface.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruption;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.Index;

/**
 * VLAN interface
 */
@NotHAInterface
public class VlanInterface extends InterfaceBase implements SyncToPerl, DeployToSSP, TrafficInterruption {

    public static final int MAXIMUM_VLAN_ID = 4070;
    public static final int MINIMUM_VLAN_ID = 1;

    /**
     * Must be present and between 1 and 4070 inclusive. 0 or 4071 both fail with VAL.invalidRange.
     */
    @NotNull
    @Range(max = MAXIMUM_VLAN_ID, min = MINIMUM_VLAN_ID, message = "VAL.invalidRange")
    @Index
    private Integer vlanId;

    public VlanInterface() {

    }

    public Integer getVlanId() {
        return vlanId;
    }

    public void setVlanId(Integer vlanId) {
        this.vlanId = vlanId;
    }
}
