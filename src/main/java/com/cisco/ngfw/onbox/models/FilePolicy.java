/*
 * File policy configuration entity that can be built from a canned policy, copying its name and
 * description and, in the constructor, its UUID; the canned value is serialized under the JSON
 * name policyType. Validation requires a non-null name without semicolons and a non-null,
 * HTML-free description of at most 1024 characters.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.CannedFilePolicy;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

@EOTypeInfo(eoType = "FilePolicy")
public class FilePolicy extends ConfigEntity {

    protected static final int MAX_DESCRIPTION_LENGTH = 1024;

    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    protected String description;

    @JsonProperty("policyType")
    private CannedFilePolicy cannedFilePolicy;

    /**
     * Overwrites name and description from the canned policy but, unlike the constructor, leaves
     * the UUID unchanged; a null argument throws NullPointerException after the field is set.
     */
    public void setCannedFilePolicy(CannedFilePolicy cannedFilePolicy) {
        this.cannedFilePolicy = cannedFilePolicy;
        this.name = cannedFilePolicy.getName();
        this.description = cannedFilePolicy.getDescription();
    }

    public CannedFilePolicy getCannedFilePolicy() {
        return cannedFilePolicy;
    }

    public FilePolicy(CannedFilePolicy cannedFilePolicy) {
        this.name = cannedFilePolicy.getName();
        this.description = cannedFilePolicy.getDescription();
        this.setUuid(cannedFilePolicy.getUuid());
        this.cannedFilePolicy = cannedFilePolicy;
    }

    public FilePolicy () {
    }

    /**
     * Overridden only to attach validation to the name; "a;b" is rejected.
     */
    @Override
    @NotNull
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
}
