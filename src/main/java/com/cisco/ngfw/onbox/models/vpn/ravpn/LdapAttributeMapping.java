/*
 * Links one LDAP attribute, given as free text, to a CiscoLdapAttributeName constant, and holds
 * the set of LdapToCiscoValueMapping pairs that translate that attribute's values.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class LdapAttributeMapping extends NestedEntity {

    /**
     * This field is package-private rather than private; null is rejected, and semicolons, line
     * breaks and HTML are not allowed.
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    String ldapName;

    @NotNull
    private CiscoLdapAttributeName ciscoName;

    @NotNull
    private Set<LdapToCiscoValueMapping> valueMappings = new HashSet<>();

    public String getLdapName() {
        return ldapName;
    }

    public void setLdapName(String ldapName) {
        this.ldapName = ldapName;
    }

    public CiscoLdapAttributeName getCiscoName() {
        return ciscoName;
    }

    public void setCiscoName(CiscoLdapAttributeName ciscoName) {
        this.ciscoName = ciscoName;
    }

    public Set<LdapToCiscoValueMapping> getValueMappings() {
        return valueMappings;
    }

    public void setValueMappings(Set<LdapToCiscoValueMapping> valueMappings) {
        this.valueMappings = valueMappings;
    }
}
