/*
 * A physical interface that also acts as the parent of SubInterface entries. Speed and duplex
 * start at AUTO and appear only in the non-MIO JSON view, and the switch-port and
 * power-over-ethernet settings appear only in the WestminsterDesktop view, where they are
 * validated as nested objects. Users cannot create or delete these through the API, and list
 * queries can filter on name and present. Like ObjectNatRuleContainer, it keeps JSON-hidden head
 * and tail uuids and a count for its contained entries.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.Platform;
import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.models.poe.PowerOverEthernet;
import com.cisco.ngfw.onbox.models.switchport.SwitchPortConfig;
import com.cisco.ngfw.onbox.models.trafficinterruption.TrafficInterruption;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;

import javax.validation.Valid;

/**
 * Blocking CREATE and DELETE leaves update as the user action, so these entities come from
 * somewhere other than user requests.
 */
@ApiHttpFilterKeys({"name", "present"})
@ActionInfo(
    blockedUserActions = {ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE}
)
@NotHAInterface
public class PhysicalInterface extends InterfaceBase implements ContainerObject<SubInterface>, SyncToPerl,
                                                                DeployToSSP, TrafficInterruption {
    @JsonView(Platform.NonMIOPlatform.class)
    private InterfaceSpeedType speedType = InterfaceSpeedType.AUTO;

    @JsonView(Platform.NonMIOPlatform.class)
    private InterfaceDuplexType duplexType = InterfaceDuplexType.AUTO;

    @JsonView(Platform.WestminsterDesktop.class)
    @Valid
    private SwitchPortConfig switchPortConfig;

    @JsonView(Platform.WestminsterDesktop.class)
    @Valid
    private PowerOverEthernet powerOverEthernet;

    //internally used by dbmanager to track the created in the db, not supposed to be propagated to the user
    @JsonIgnore
    private String containedHeadUuid = null;
    
    @JsonIgnore
    private String containedTailUuid = null;
    
    @JsonIgnore
    private Integer containedCount = 0;
    
    // Starts as TRUE and is one of the two filter keys declared on the class.
    private Boolean present = Boolean.TRUE;
    
    public InterfaceSpeedType getSpeedType() {
        return speedType;
    }

    public void setSpeedType(InterfaceSpeedType speedType) {
        this.speedType = speedType;
    }

    public InterfaceDuplexType getDuplexType() {
        return duplexType;
    }

    public void setDuplexType(InterfaceDuplexType duplexType) {
        this.duplexType = duplexType;
    }

    public SwitchPortConfig getSwitchPortConfig() {
        return switchPortConfig;
    }

    public void setSwitchPortConfig(SwitchPortConfig switchPortConfig) {
        this.switchPortConfig = switchPortConfig;
    }

    public Boolean getPresent() {
        return present;
    }

    public void setPresent(Boolean present) {
        this.present = present;
    }

    public PowerOverEthernet getPowerOverEthernet() {
        return powerOverEthernet;
    }

    public void setPowerOverEthernet(PowerOverEthernet powerOverEthernet) {
        this.powerOverEthernet = powerOverEthernet;
    }

    public String getContainedHeadUuid() {
        return containedHeadUuid;
    }

    public void setContainedHeadUuid(String containedHeadUuid) {
        this.containedHeadUuid = containedHeadUuid;
    }

    public String getContainedTailUuid() {
        return containedTailUuid;
    }

    public void setContainedTailUuid(String containedTailUuid) {
        this.containedTailUuid = containedTailUuid;
    }

    public Integer getContainedCount() {
        return containedCount;
    }

    public void setContainedCount(Integer containedCount) {
        this.containedCount = containedCount;
    }
    
    // Returns the new value, so 0 becomes 1; a count set to null makes unboxing throw
    // NullPointerException.
    public Integer incrementContainedCount() {
        return ++containedCount;
    }
    
    // Has no lower bound, so decrementing 0 yields -1.
    public Integer decrementContainedCount() {
        return --containedCount;
    }
}
