/*
 * Serves as the base for SmartCLI configuration entities, marked as a Neo4j OGM node entity,
 * adding an optional description of up to 200 characters and tighter name rules placed on the
 * getName override.
 */
package com.cisco.ngfw.onbox.models.cli.smartcli;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.constraintvalidators.SubtypeValidation;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Abstract ConfigEntity class that SmartCLI entities extend from. Houses getters and setters
 * for the common properties name and description.
 */
@NodeEntity
public abstract class SmartCLIEntity extends ConfigEntity {

    @Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Get the name.
     *
     * @return name
     */
    @Override
    @NotBlank(message = "VAL.emptyValue", groups = SubtypeValidation.class)
    @Length(max=128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        // The constraints above read the name through this getter: at most 128 characters,
        // starting with a letter, digit or underscore and then only those or dots, plus and minus
        // signs, so spaces fail; blankness is checked only under the SubtypeValidation group.
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
