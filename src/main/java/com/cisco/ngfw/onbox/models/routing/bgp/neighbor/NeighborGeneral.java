/*
 * Holds a BGP neighbor's general settings: a free-text description, a shutdown flag and an
 * optional BFD fall-over block. All checking is declared in bean-validation annotations and
 * happens when a validator runs over the object; the accessors only read and write fields.
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class NeighborGeneral extends NestedEntity {

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE , message = "VAL.shouldNotContainHTML")
    @Length(max = 80,message = "VAL.stringTooLong|${validatedValue}|{max}")
    /** no ? and whitespace */
    @Pattern(regexp = "[^\\s?]+" , message = "Val.invalidNeighborGeneralDescription")
    @JsonPropertyDescription("Description of the neighbor. Maximum character count is 80.")
    private String description;

    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, disables a neighbor or peer group. Default value is false")
    private Boolean shutdown = Boolean.FALSE;

    @Valid
    @JsonPropertyDescription("An instance of type NeighborFallOverBFD that enables or disables BFD support for fall-over.")
    private NeighborFallOverBFD fallOverBFD;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getShutdown() {
        return shutdown;
    }

    public void setShutdown(Boolean shutdown) {
        this.shutdown = shutdown;
    }

    public NeighborFallOverBFD getFallOverBFD() {
        return fallOverBFD;
    }

    public void setFallOverBFD(NeighborFallOverBFD fallOverBFD) {
        this.fallOverBFD = fallOverBFD;
    }
}
