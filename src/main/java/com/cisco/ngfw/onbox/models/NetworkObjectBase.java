/*
 * Abstract graph-entity base for network objects that puts validation rules on the inherited name
 * and on a description it owns. The constraints sit on the getName override, so the name keeps the
 * superclass field while gaining these checks.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class NetworkObjectBase extends ConfigEntity implements Network {
    private static final String NETWORK_OBJECT_NAME_PATTERN = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*";
    private static final int MAX_DESCRIPTION_LENGTH = 200;

    /**
     * The name must be non-null and at most 128 characters.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = NETWORK_OBJECT_NAME_PATTERN, message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    /**
     * A null description passes the length check; anything non-null is capped at 200 characters.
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
