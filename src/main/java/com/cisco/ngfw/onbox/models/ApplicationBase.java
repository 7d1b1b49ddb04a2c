/*
 * Abstract persisted base for application-like records, holding a required numeric app id and a
 * description capped at 512 characters with no HTML. Every such record reports itself as not
 * user-editable, its name must be non-null, at most 128 characters and free of semicolons, and
 * each subclass defines its own content comparison in isSame.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.rest.Representation;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * This class is base class for all classes which have properties of {@link Application}.
 *
 */
@NodeEntity
@Representation(ifAbstractedIncludeFields  = {"appId"})
public abstract class ApplicationBase extends ConfigEntity  implements NonUserData {

    private static final int NAME_MAX_LEN = 128;
    private static final int MAX_DESCRIPTION_LENGTH = 512;

    @NotNull
    protected Long appId;

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    protected String description;

    // Unconditionally false; subclasses can override it, as ApplicationFilter does.
    public boolean userEditable() {
        return false;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    @Override
    @NotNull
    @Length(max = NAME_MAX_LEN, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public abstract boolean isSame(Object obj);
}
