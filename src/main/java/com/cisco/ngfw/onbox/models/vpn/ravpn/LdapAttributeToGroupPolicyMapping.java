/*
 * Names one LDAP attribute and holds a set of LdapToGroupPolicyValueMapping entries, each of which
 * picks a group policy for one attribute value; unlike LdapAttributeMapping it has no target
 * attribute name.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class LdapAttributeToGroupPolicyMapping extends NestedEntity {
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String ldapName;

    /**
     * Starts empty; validation fails on a null set but accepts an empty one.
     */
    @NotNull
    private Set<LdapToGroupPolicyValueMapping> valueMappings = new HashSet<>();

    public String getLdapName() {
        return ldapName;
    }

    public void setLdapName(String ldapName) {
        this.ldapName = ldapName;
    }

    public Set<LdapToGroupPolicyValueMapping> getValueMappings() {
        return valueMappings;
    }

    public void setValueMappings(Set<LdapToGroupPolicyValueMapping> valueMappings) {
        this.valueMappings = valueMappings;
    }
}
