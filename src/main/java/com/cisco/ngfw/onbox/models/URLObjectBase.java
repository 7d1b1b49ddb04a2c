/*
 * Base type for URL objects. It adds an optional description and places the name validation on its
 * getName override.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class URLObjectBase extends ConfigEntity {

    private static final int MAX_DESCRIPTION_LENGTH = 200;
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The pattern also accepts names of length 1.
     */
    @Override
    @NotBlank
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)", message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    public String getName() {
        // The name pattern accepts either a single letter, digit or underscore, or a longer string
        // that starts with one of those and does not end in a space. Spaces, dots, plus signs and
        // hyphens are allowed after the first character. So "web site" passes, while "web " and
        // "-web" fail.
        return this.name;
    }

}
