/*
 * A community list entry that matches with one regular expression string. It inherits its action
 * from CommunityEntryBase.
 */
package com.cisco.ngfw.onbox.models.communitylist;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.NotBlank;

/**
 * The type Expanded community entry.
 *
 */
public class ExpandedCommunityEntry extends CommunityEntryBase {

    /**
     * Must be non-blank, free of HTML, and contain no whitespace or question mark anywhere. For
     * example, "65000:1.*" passes, while "100 200" or "a?b" fails with VAL.invalidRegexPattern.
     */
    @NotBlank(message = "VAL.emptyValue")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[^\\s?]+$", message = "VAL.invalidRegexPattern")
    private String regularExpression;

    public String getRegularExpression() {
        return regularExpression;
    }

    public void setRegularExpression(String regularExpression) {
        this.regularExpression = regularExpression;
    }
}
