/*
 * Model of the time zone setting: a name, a description and one nested TimeZoneObject. Plain
 * getters and setters only store and return these fields.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

/**
 * CREATE and DELETE are listed as blocked user actions.
 */
@ActionInfo(blockedUserActions = {ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE})
public class TimeZoneSetting extends ConfigEntity {

    // The pattern fails on any semicolon or line break, so "Main office" passes and "a;b" fails.
    // Values longer than 200 characters or containing HTML also fail.
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message="VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message="VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String description;

    // This field carries no validation annotations of its own.
    private TimeZoneObject timeZoneObject;

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public TimeZoneObject getTimeZoneObject() {
        return this.timeZoneObject;
    }

    public void setTimeZoneObject(final TimeZoneObject timeZoneObject) {
        this.timeZoneObject = timeZoneObject;
    }
}
