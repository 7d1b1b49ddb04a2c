/*
 * Pairs one LDAP value with the string that replaces it. Both sides are required and share one
 * rule: no semicolon, line break or HTML, so "x;y" fails on either side.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class LdapToCiscoValueMapping extends NestedEntity {
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String ldapValue;
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String ciscoValue;

    public String getLdapValue() {
        return ldapValue;
    }

    public void setLdapValue(String ldapValue) {
        this.ldapValue = ldapValue;
    }

    public String getCiscoValue() {
        return ciscoValue;
    }

    public void setCiscoValue(String ciscoValue) {
        this.ciscoValue = ciscoValue;
    }
}
