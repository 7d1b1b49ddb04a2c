/*
 * Holds the single editable identity-source setting: the identity source group, an optional
 * description, the protocol and a use-local choice, each read and written through plain getters
 * and setters. Bean-validation annotations reject a null group, protocol or use-local value and
 * limit the description. The class-level action annotation blocks create and delete, so only the
 * existing setting is changed. The constructor fills protocol and use-local so a fresh instance
 * already passes their null checks.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * Represents the AAA setting.
 */
@ActionInfo(blockedUserActions = {ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class AAASetting extends ConfigEntity implements SaveAndApply {

    // No default is set in the constructor, so a new instance fails validation with VAL.nullValue
    // until a group is assigned.
    @NotNull(message = "VAL.nullValue")
    private IdentitySourceBase identitySourceGroup;
    // The pattern accepts only text with no semicolon anywhere, e.g. "lab login" passes and "a;b"
    // fails. The length rule caps it at 200 characters.
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String description;
    @NotNull(message = "VAL.nullValue")
    private IdentitySourceProtocolType protocolType;
    @NotNull(message = "VAL.nullValue")
    private UseLocal useLocal;

    // HTTPS and NOT_APPLICABLE keep the two null checks satisfied until a setter passes null.
    public AAASetting() {
        protocolType = IdentitySourceProtocolType.HTTPS;
        useLocal = UseLocal.NOT_APPLICABLE;
    }

    public IdentitySourceBase getIdentitySourceGroup() {
        return identitySourceGroup;
    }

    public void setIdentitySourceGroup(IdentitySourceBase identitySourceGroup) {
        this.identitySourceGroup = identitySourceGroup;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public IdentitySourceProtocolType getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(IdentitySourceProtocolType protocolType) {
        this.protocolType = protocolType;
    }

    public UseLocal getUseLocal() {
        return useLocal;
    }

    public void setUseLocal(UseLocal useLocal) {
        this.useLocal = useLocal;
    }
}
