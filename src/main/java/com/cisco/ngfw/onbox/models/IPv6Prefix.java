/*
 * Nested entity holding one prefix string under the same no-semicolon, no-line-break and no-HTML
 * checks as the other string fields; the value is not parsed.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

public class IPv6Prefix extends NestedEntity {
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String prefix;

    public void setprefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
