/*
 * Abstract management entity holding the fields shared by License and LicenseReservation: a
 * required type serialized under the JSON name licenseType, a required count, and a compliance
 * flag.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.ReadOnlyProperty;

public abstract class LicenseBase extends ManagementEntity {
    @NotNull
    @JsonProperty("licenseType")
    private LicenseType type;

    @NotNull
    @Range(min = 1, max = 1, message = "VAL.invalidLicenseCount")
    private Integer count;

    /**
     * Marked read-only for Spring Data, and unlike type and count it carries no validation
     * constraints.
     */
    @ReadOnlyProperty
    private Boolean compliant;

    public LicenseType getType() {
        return type;
    }

    public void setType(LicenseType type) {
        this.type = type;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Boolean getCompliant() {
        return compliant;
    }

    public void setCompliant(Boolean compliant) {
        this.compliant = compliant;
    }
}
