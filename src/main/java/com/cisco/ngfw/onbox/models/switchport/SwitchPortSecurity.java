/*
 * Port security settings for one switch port: an enable flag, a limit on learned MAC addresses,
 * and a sticky flag.
 */
package com.cisco.ngfw.onbox.models.switchport;

import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class SwitchPortSecurity extends NestedEntity {

    @NotNull
    private Boolean enabled;

    /**
     * Defaults to 1, the lowest value allowed; 0 or 4096 fails with VAL.invalidRange.
     */
    @NotNull
    @Range(min = 1, max = 4095, message = "VAL.invalidRange")
    private Integer macAddressLearnLimit = 1;

    @NotNull
    private Boolean stickyMacAddress = Boolean.FALSE;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getMacAddressLearnLimit() {
        return macAddressLearnLimit;
    }

    public void setMacAddressLearnLimit(Integer macAddressLearnLimit) {
        this.macAddressLearnLimit = macAddressLearnLimit;
    }

    public Boolean getStickyMacAddress() {
        return stickyMacAddress;
    }

    public void setStickyMacAddress(Boolean stickyMacAddress) {
        this.stickyMacAddress = stickyMacAddress;
    }

}
