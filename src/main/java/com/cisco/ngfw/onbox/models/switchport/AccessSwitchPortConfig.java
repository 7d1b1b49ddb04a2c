/*
 * Access-mode switch port settings: one required access VLAN plus the common port settings
 * inherited from SwitchPortConfig.
 */
package com.cisco.ngfw.onbox.models.switchport;

import com.cisco.ngfw.onbox.models.VlanInterface;

import javax.validation.constraints.NotNull;

public class AccessSwitchPortConfig extends SwitchPortConfig {

    @NotNull
    private VlanInterface accessModeVlan;

    public VlanInterface getAccessModeVlan() {
        return accessModeVlan;
    }

    public void setAccessModeVlan(VlanInterface accessModeVlan) {
        this.accessModeVlan = accessModeVlan;
    }

    /**
     * Compares access VLANs by VLAN ID only, so two configs pointing at different VlanInterface
     * objects with ID 10 match; a trunk config or null gives false.
     */
    public boolean vlanEquals(SwitchPortConfig other){
        if(other instanceof AccessSwitchPortConfig){
            AccessSwitchPortConfig otherConfig = (AccessSwitchPortConfig)other;
            return accessModeVlan.getVlanId().equals(otherConfig.accessModeVlan.getVlanId());
        }
        return false;
    }
}
