/*
 * Pairs one LDAP value with the RaVpnGroupPolicy that is chosen when an attribute carries that
 * value.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class LdapToGroupPolicyValueMapping extends NestedEntity {
    /**
     * The value must be present and free of semicolons, line breaks and HTML.
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String ldapValue;

    /**
     * This reference is required, and validation fails when it is null.
     */
    @NotNull
    private RaVpnGroupPolicy groupPolicy;

    public String getLdapValue() {
        return ldapValue;
    }

    public void setLdapValue(String ldapValue) {
        this.ldapValue = ldapValue;
    }

    public RaVpnGroupPolicy getGroupPolicy() {
        return groupPolicy;
    }

    public void setGroupPolicy(RaVpnGroupPolicy groupPolicy) {
        this.groupPolicy = groupPolicy;
    }
}
