/*
 * Abstract graph-entity base for port objects that validates the inherited name and an owned
 * description. Unlike network names, port names may contain spaces.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class PortObjectBase extends ConfigEntity {
    /**
     * A one-character name must be a letter, digit or underscore. Longer names may contain inner
     * spaces but cannot start or end with one, so "web ports" passes and "web " fails.
     */
    private static final String PORT_OBJECT_NAME_PATTERN = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)";
    /**
     * This is protected so that subclasses can reuse the same description limit.
     */
    protected static final int MAX_DESCRIPTION_LENGTH = 200;


    /**
     * The name must be non-null and at most 128 characters, and must match the pattern above.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = PORT_OBJECT_NAME_PATTERN, message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    public String getName() {
        return name;
    }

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
