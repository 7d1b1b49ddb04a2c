/*
 * Abstract persisted base for VLAN tags and tag groups. It puts name and description rules on
 * ConfigEntity's name.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class VlanTagBase extends ConfigEntity {

    /**
     * The name is required, up to 128 characters, and starts with a letter, digit or underscore.
     * It may then contain dots, plus signs and hyphens, so "vlan_10.a" passes.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*",
            message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    /**
     * Optional. At most 200 characters and no HTML.
     */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
