/*
 * Shared base for intrusion policy nodes. It adds a description and two identifier strings, the
 * layer and pdl UUIDs, to what PolicyBase provides. Each of these strings, and the inherited name
 * through its overridden getter, must match a pattern that rejects any semicolon. The three fields
 * also carry the no-HTML check.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.PolicyBase;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
@EOTypeInfo(eoType = "IntrusionPolicy")
public abstract class AbstractIntrusionPolicy extends PolicyBase {
    /**
     * The pattern matches only text with no semicolon; since the dot skips line terminators by
     * default, a value containing a newline also fails.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    protected  String layerUuid;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    protected  String pdlUuid;

    /**
     * Ignored by Jackson, so the layer UUID does not appear in JSON, and the same holds for the
     * pdl UUID below.
     */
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
     * Overridden so the no-semicolon rule can be attached to the name field inherited from
     * PolicyBase; the body just returns that field.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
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
