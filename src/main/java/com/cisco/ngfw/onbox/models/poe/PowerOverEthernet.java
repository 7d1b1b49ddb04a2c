/*
 * Power-over-Ethernet settings nested in another entity: a required Boolean state and an optional
 * consumption wattage.
 */
package com.cisco.ngfw.onbox.models.poe;

import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class PowerOverEthernet extends NestedEntity {

    @Range(min = 4000, max = 30000, message = "VAL.notInRange|{min}|{max}")
    private Integer consumptionWattage;

    @NotNull
    private Boolean state;

    public Integer getConsumptionWattage() {
        return consumptionWattage;
    }

    public void setConsumptionWattage(Integer consumptionWattage) {
        this.consumptionWattage = consumptionWattage;
    }

    public Boolean getState() {
        return state;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

}
