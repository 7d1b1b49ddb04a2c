/*
 * Abstract persisted base for security zones. It layers name and description validation on
 * ConfigEntity, with the limits held in two constants.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Base class for all Security Zones.
 */
@NodeEntity
public abstract class ZoneBase extends ConfigEntity {

    private static final int MAX_DESCRIPTION_LENGTH = 200;
    private static final int MAX_NAME_LENGTH = 48;

    /**
     * The name is required and at most 48 characters. It must start with a letter, digit or
     * underscore, so "inside_zone" passes and ".zone" fails.
     */
    @Override
    @NotNull
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*",
            message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    /**
     * Optional, at most 200 characters, and must not contain HTML.
     */
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
