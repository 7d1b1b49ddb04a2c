/*
 * Base for feed categories: adds a setter and validation to the inherited name, plus two optional
 * description strings. Constraints placed on getName apply when the entity is validated through
 * that getter.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.NonUserData;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Base model class for Security Intelligence Feed Categories.
 */
@NodeEntity
public abstract class FeedCategoryBase extends ConfigEntity implements NonUserData {
    /**
     * A valid name is one letter, digit or underscore, or a longer string that starts with one of
     * those and does not end in a space. Null fails through NotNull.
     */
    @NotNull
    @Pattern(
            regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)",
            message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Up to 200 characters with no semicolon; because the pattern's dot does not match line
     * breaks, multi-line text also fails. Null passes, since Length and Pattern ignore null.
     */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String longDescription;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String shortDescription;

    public String getLongDescription() {
        return longDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }
}
