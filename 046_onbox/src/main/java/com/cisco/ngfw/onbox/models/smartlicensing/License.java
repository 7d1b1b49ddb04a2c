/*
 * Holds one license entry: its type, a count and a compliance flag. Bean-validation constraints
 * check client input, and compliant is marked read-only for Spring Data.
 */
package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.ReadOnlyProperty;

public class License extends ManagementEntity {
    /**
     * Exposed in JSON as licenseType rather than as the field name.
     */
    @NotNull
    @JsonProperty("licenseType")
    private LicenseType type;

    @NotNull
    @Range(min = 1, max = 1, message = "VAL.invalidLicenseCount")
    private Integer count;

    @ReadOnlyProperty
    private Boolean compliant;

    public License() {
        super();
    }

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
