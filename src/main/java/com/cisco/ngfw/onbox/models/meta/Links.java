/*
 * Holds an entity's self link, set from its URL through the one-argument constructor or through
 * the setter.
 */
package com.cisco.ngfw.onbox.models.meta;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

/**
 * Contains self-directed links.
 */
public class Links {
    public Links() {
    }
    public Links(String entityUrl) {
        this.self = entityUrl;
    }

    /**
     * The pattern rejects any value that contains a semicolon.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$")
    private String self;

    public String getSelf() {
        return self;
    }

    public void setSelf(String self) {
        this.self = self;
    }
}
