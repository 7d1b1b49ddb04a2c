/*
 * One entry of an AS path list, pairing an entry action with a regular expression string.
 */
package com.cisco.ngfw.onbox.models.aspath;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.EntryAction;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

/**
 * Implements an ASPathEntry resource.
 */
public class ASPathEntry extends NestedEntity {

    /**
     * No default here, unlike the access entries, so a new entry fails validation until an action
     * is set.
     */
    @NotNull(message = "VAL.nullValue")
    private EntryAction action;

    /**
     * The text must be non-blank, contain no HTML, and match a pattern that forbids any whitespace
     * and any question mark: a b or a?b fails, while ^65000_ passes.
     */
    @NotBlank(message = "VAL.emptyValue")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[^\\s?]+$", message = "VAL.invalidRegexPattern")
    private String regularExpression;

    public EntryAction getAction() {
	return action;
    }

    public void setAction(EntryAction action) {
	this.action = action;
    }

    public String getRegularExpression() {
	return regularExpression;
    }

    public void setRegularExpression(String regularExpression) {
	this.regularExpression = regularExpression;
    }
}
