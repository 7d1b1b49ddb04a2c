/*
 * Trunk-mode switch port settings: a required native VLAN and a list of allowed VLANs, plus the
 * common settings of SwitchPortConfig.
 */
package com.cisco.ngfw.onbox.models.switchport;

import com.cisco.ngfw.onbox.models.VlanInterface;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class TrunkSwitchPortConfig extends SwitchPortConfig {

    @NotNull
    private VlanInterface trunkModeNativeVlan;

    /**
     * The list must hold 1 to 20 VLANs, so the default empty list fails validation with
     * VAL.trunkAllowedVlansLimit until one is added.
     */
    @NotNull
    @Size(min = 1, max = 20, message = "VAL.trunkAllowedVlansLimit")
    private List<VlanInterface> trunkModeAllowedVlans = new ArrayList<>();

    public VlanInterface getTrunkModeNativeVlan() {
        return trunkModeNativeVlan;
    }

    public void setTrunkModeNativeVlan(VlanInterface trunkModeNativeVlan) {
        this.trunkModeNativeVlan = trunkModeNativeVlan;
    }

    public List<VlanInterface> getTrunkModeAllowedVlans() {
        return trunkModeAllowedVlans;
    }

    public void setTrunkModeAllowedVlans(List<VlanInterface> trunkModeAllowedVlans) {
        this.trunkModeAllowedVlans = trunkModeAllowedVlans;
    }

    /**
     * Collects the allowed VLAN IDs into a HashSet, dropping order and repeats: VLANs with IDs 10,
     * 20, 10 yield {10, 20}. Hidden from JSON.
     */
    @JsonIgnore
    public Set<Integer> getTrunkAllowedVlanIds() {
        Set<Integer> vlanIds = new HashSet<>();
        this.trunkModeAllowedVlans.forEach(vi->vlanIds.add(vi.getVlanId()));
        return vlanIds;
    }

    /**
     * True only for another trunk config with the same allowed-ID set and the same native VLAN ID;
     * allowed lists 10, 20 and 20, 10 match.
     */
    public boolean vlanEquals(SwitchPortConfig other){
        if(other instanceof TrunkSwitchPortConfig){
            TrunkSwitchPortConfig otherConfig = (TrunkSwitchPortConfig)other;
            return this.getTrunkAllowedVlanIds().equals(otherConfig.getTrunkAllowedVlanIds()) &&
                    this.getTrunkModeNativeVlan().getVlanId().equals(otherConfig.getTrunkModeNativeVlan().getVlanId());
        }
        return false;
    }
}
