/*
 * Abstract config entity for distinguished-name objects that adds a description of at most 200
 * characters, a system-defined flag defaulting to false, and stricter validation on the inherited
 * name.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public abstract class DistinguishedNameBase extends ConfigEntity {

    private static final int MAX_DESCRIPTION_LENGTH = 200;

    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    private Boolean isSystemDefined = false;

    /**
     * Overridden only to attach constraints: the name must be present, at most 128 characters,
     * start with a letter, digit or underscore and then use those or dot, plus and hyphen;
     * "dn.group-1" passes, ".dn" and "my dn" fail.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setIsSystemDefined(Boolean systemDefined) {
        this.isSystemDefined = systemDefined;
    }
}
