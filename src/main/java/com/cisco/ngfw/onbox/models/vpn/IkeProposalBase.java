/*
 * Base for persisted IKE proposals, like the policy base but with a 64-character name limit and an
 * abstract default-assignable flag; the system-defined flag, serialized as isSystemDefined,
 * decides whether a proposal is user-editable.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class IkeProposalBase extends ConfigEntity {

    @JsonProperty("isSystemDefined")
    private Boolean systemDefined = Boolean.FALSE;

    public abstract String getSummaryLabel();
    public abstract Boolean getCryptoRestricted();
    public abstract Boolean getDefaultAssignable();
    public abstract boolean hasUnsupportedFields();

    @Override
    @NotNull
    @Length(max = 64, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public Boolean getSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(Boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    /**
     * Unboxes the flag, so a null passed to the setter makes this throw NullPointerException; with
     * the FALSE default a new proposal is editable.
     */
    public boolean userEditable() {
        return !getSystemDefined();
    }
}
