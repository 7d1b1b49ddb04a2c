/*
 * Adds an optional target URL to the self link that Links holds; the target is set after
 * construction.
 */
package com.cisco.ngfw.onbox.models.meta;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public class TargetLinks extends Links {
    /**
     * The regex accepts only values with no semicolon anywhere, and an empty string passes.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$")
    private String target;

    public TargetLinks(String self) {
        super(self);
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
