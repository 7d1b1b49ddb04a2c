/*
 * Holds one switch-wide setting, the MAC address table aging time, which must be non-null and
 * between 5 and 720 inclusive; the default 5 sits at the lower bound.
 */
package com.cisco.ngfw.onbox.models.switchport;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class SwitchConfiguration extends ConfigEntity {

    @NotNull
    @Range(min = 5, max = 720)
    private Integer macAddressTableAgingTime = 5;

    public Integer getMacAddressTableAgingTime() {
        return macAddressTableAgingTime;
    }

    public void setMacAddressTableAgingTime(Integer macAddressTableAgingTime) {
        this.macAddressTableAgingTime = macAddressTableAgingTime;
    }
}
