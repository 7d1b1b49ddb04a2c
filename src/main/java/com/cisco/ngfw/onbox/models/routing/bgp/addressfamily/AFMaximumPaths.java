package com.cisco.ngfw.onbox.models.routing.bgp.addressfamily;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import org.hibernate.validator.constraints.Range;

/**
 * This class models parameters for maximum parallel routes for both EBGP and IBGP.
 *
 */
public class AFMaximumPaths extends NestedEntity {

    /**
     * Hibernate's Range passes a null value, so leaving this unset is allowed; only a non-null
     * count outside 1 to 8 fails, with the bounds filled into the message key.
     */
    @Range(min=1, max=8, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Maximum number of parallel EBGP routes that can be installed in a routing table. Valid value is from 1 to 8.")
    private Integer value;

    /**
     * Same rule as the EBGP count, checked on its own, so the two counts may differ or either may
     * stay null.
     */
    @Range(min=1, max=8, message = "VAL.notInRange|{min}|{max}")
    @JsonPropertyDescription("Maximum number of parallel iBGP routes that can be installed in a routing table. Valid value is from 1 to 8.")
    private Integer ibgpValue;

    /**
     * Gets the maximum number of parallel EBGP routes that can be installed in a routing table. Valid value is from 1 to 8.
     * @return
     */
    public Integer getValue() {
        return value;
    }

    /**
     * Sets the maximum number of parallel EBGP routes that can be installed in a routing table. Valid value is from 1 to 8.
     * @param value
     */
    public void setValue(Integer value) {
        this.value = value;
    }


    /**
     * Gets the maximum number of parallel iBGP routes that can be installed in a routing table. Valid value is from 1 to 8.
     * @return
     */
    public Integer getIbgpValue() {
        return ibgpValue;
    }

    /**
     * Sets the maximum number of parallel iBGP routes that can be installed in a routing table. Valid value is from 1 to 8.
     * @param ibgpValue
     */
    public void setIbgpValue(Integer ibgpValue) {
        this.ibgpValue = ibgpValue;
    }
}
