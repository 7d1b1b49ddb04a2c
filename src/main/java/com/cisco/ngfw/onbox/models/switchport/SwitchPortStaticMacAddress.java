/*
 * A static MAC entry on a switch port: a MAC address string bound to a VLAN, with equality defined
 * by the VLAN ID and the address text.
 */
package com.cisco.ngfw.onbox.models.switchport;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.VlanInterface;

import java.util.Objects;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

public class SwitchPortStaticMacAddress extends NestedEntity {

    @NotBlank
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$")
    private String macAddress;

    @NotNull
    private VlanInterface vlan;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public VlanInterface getVlan() {
        return vlan;
    }

    public void setVlan(VlanInterface vlan) {
        this.vlan = vlan;
    }

    @Override
    public int hashCode() {
        return Objects.hash(macAddress, vlan);
    }

    @Override
    public boolean equals(Object obj) {
        // Two entries match when their VLANs share an ID and their address strings are equal as
        // text, so "AA" and "aa" count as different addresses.
        if (obj instanceof SwitchPortStaticMacAddress) {
            SwitchPortStaticMacAddress other = (SwitchPortStaticMacAddress) obj;
            return Objects.equals(vlan.getVlanId(), other.vlan.getVlanId())
                    && Objects.equals(macAddress, other.macAddress);
        } else {
            return false;
        }
    }
}
