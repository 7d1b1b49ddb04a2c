/*
 * Holds the description and name rules that port objects and port groups share. Every rule is a
 * bean-validation annotation, checked when a validator runs over the entity.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Abstract Base class for PortObjects. The class sets the base fields
 */
@NodeEntity
public abstract class PortObjectBase extends ConfigEntity {

    /**
     * Shared cap on description length; it is protected, so subclasses can reference the same
     * 200-character limit.
     */
    protected static final int MAX_DESCRIPTION_LENGTH = 200;

    /**
     * The description is optional but limited to 200 characters and must contain no HTML at all.
     */
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Overridden only to attach constraints to the inherited name: it must be non-null and at most
     * 128 characters. The pattern allows a single letter, digit or underscore, or a longer name
     * that starts with one of those, may contain spaces, dots, plus signs and hyphens, and does
     * not end in a space. So "web ports" and "a" pass, while " web" and "web " fail.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message="VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    public String getName() { 
        return name; 
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
