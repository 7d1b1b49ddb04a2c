/*
 * Abstract base for switch port settings, extended by AccessSwitchPortConfig and
 * TrunkSwitchPortConfig: protected mode, port security, static MAC entries and three storm-control
 * thresholds. Only protectedEnabled is written to or read from JSON; the rest carry @JsonIgnore,
 * so Jackson skips them and they must be filled through their setters. Setters store values as
 * given, leaving checks to Bean Validation.
 */
package com.cisco.ngfw.onbox.models.switchport;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
public abstract class SwitchPortConfig extends NestedEntity {

    /**
     * Defaults to FALSE and must stay non-null.
     */
    @NotNull
    private Boolean protectedEnabled = Boolean.FALSE;

    @JsonIgnore
    private SwitchPortSecurity switchPortSecurity;

    /**
     * Starts as an empty list; the getter hands back this same list, so callers can add entries in
     * place.
     */
    @JsonIgnore
    private List<SwitchPortStaticMacAddress> staticMacAddresses = new ArrayList<>();

    @JsonIgnore
    @Range(min = 1, max = 99, message = "VAL.invalidRange")
    private Integer stormControlBroadcastThreshold;

    @JsonIgnore
    @Range(min = 1, max = 99, message = "VAL.invalidRange")
    private Integer stormControlMulticastThreshold;

    @JsonIgnore
    @Range(min = 1, max = 99, message = "VAL.invalidRange")
    private Integer stormControlUnicastThreshold;



    public Boolean getProtectedEnabled() {
        return this.protectedEnabled;
    }

    public void setProtectedEnabled(Boolean protectedEnabled) {
        this.protectedEnabled = protectedEnabled;
    }

    public SwitchPortSecurity getSwitchPortSecurity() {
        return this.switchPortSecurity;
    }

    public void setSwitchPortSecurity(SwitchPortSecurity switchPortSecurity) {
        this.switchPortSecurity = switchPortSecurity;
    }

    public List<SwitchPortStaticMacAddress> getStaticMacAddresses() {
        return this.staticMacAddresses;
    }

    public void setStaticMacAddresses(List<SwitchPortStaticMacAddress> staticMacAddresses) {
        this.staticMacAddresses = staticMacAddresses;
    }

    public Integer getStormControlBroadcastThreshold() {
        return stormControlBroadcastThreshold;
    }

    public void setStormControlBroadcastThreshold(Integer stormControlBroadcastThreshold) {
        this.stormControlBroadcastThreshold = stormControlBroadcastThreshold;
    }

    public Integer getStormControlMulticastThreshold() {
        return stormControlMulticastThreshold;
    }

    public void setStormControlMulticastThreshold(Integer stormControlMulticastThreshold) {
        this.stormControlMulticastThreshold = stormControlMulticastThreshold;
    }

    public Integer getStormControlUnicastThreshold() {
        return stormControlUnicastThreshold;
    }

    public void setStormControlUnicastThreshold(Integer stormControlUnicastThreshold) {
        this.stormControlUnicastThreshold = stormControlUnicastThreshold;
    }

}
