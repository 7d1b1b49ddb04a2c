/*
 * dn must be present and hold no semicolon or line break, so "CN=a;O=b" is refused; an empty
 * string still passes both checks.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * A distinguished name (for example "CN=host.example") that SSL rules match against the subject or
 * issuer of a certificate.
 */
public class DistinguishedName extends DistinguishedNameBase {

    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String dn;

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }
}
