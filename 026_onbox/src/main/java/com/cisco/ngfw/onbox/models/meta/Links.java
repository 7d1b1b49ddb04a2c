/*
 * Carries one entity's self URL as a string field checked by validation constraints.
 */
package com.cisco.ngfw.onbox.models.meta;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public class Links {
    /**
     * The regex rejects any value containing a semicolon, so "/a;b" fails while "/a/b" passes.
     */
    @Pattern(regexp = "^((?!;).)*$")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String self;

    /**
     * @param entityUrl The url of the entity.
     */
    public Links(final String entityUrl) {
        // The constraints are checked only when a validator runs, not at assignment here.
        self = entityUrl;
    }

    public String getSelf() {
        return self;
    }

    public void setSelf(final String self) {
        this.self = self;
    }
}
