package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

@NodeEntity
public abstract class NetworkObjectBase extends ConfigEntity implements Network {

    /**
     * Upper bound on description length, checked by the length constraint below.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 200;

    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /*
     * Object names allow the following:
     *
     *      alphanumeric and underscore characters
     *      periods, hypens and plus characters
     *
     * They must begin with an alphanumeric or underscore character.
     *
     */
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*",
            message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return this.name;
    }

    /**
     * Sets the description.
     *
     * @param description
     *            the description to set to
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }
}
