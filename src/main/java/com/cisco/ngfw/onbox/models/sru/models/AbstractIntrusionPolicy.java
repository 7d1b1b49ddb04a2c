/*
 * Abstract base for intrusion policy graph nodes. It adds a description and layer and PDL uuids to
 * the inherited policy fields and tightens validation of the inherited name. The three string
 * fields reject semicolons and HTML, and the uuid getters leave the uuids out of JSON.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
@EOTypeInfo(eoType = "IntrusionPolicy")
public abstract class AbstractIntrusionPolicy extends PolicyBase {

    /**
     * The pattern accepts any string without a semicolon, empty included; a string with a line
     * break also fails, because . does not match it by default.
     */
    private @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String description;
    protected @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String layerUuid;
    protected @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String pdlUuid;

    @JsonIgnore
    public String getLayerUuid() {
        return layerUuid;
    }

    public void setLayerUuid(String layerUuid) {
        this.layerUuid = layerUuid;
    }

    @JsonIgnore
    public String getPdlUuid() {
        return pdlUuid;
    }

    public void setPdlUuid(String pdlUuid) {
        this.pdlUuid = pdlUuid;
    }

    /**
     * The name must be non-null and at most 128 characters. It must start with a letter, digit or
     * underscore, and the rest may add spaces, dots, commas, plus and minus signs; for example,
     * "Policy 1,a" passes but " Policy" fails.
     */
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][ a-zA-Z0-9_\\.\\,+-]*",
            message = "VAL.invalidObjectNameSpaceCommaAllowed|${validatedValue}|")
    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
