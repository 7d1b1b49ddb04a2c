/*
 * A named configuration entity, under the same license gate as DAPXml, that groups two kinds of
 * LDAP rules. One kind maps an LDAP attribute to a listed attribute name with value translations;
 * the other maps LDAP attribute values to group policies. Both sets start empty.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@RequiresLicense(hasRAVPNFeature = true, needsCryptoCompliance = true)
public class LdapAttributeMap extends ConfigEntity {

    private Set<LdapAttributeMapping> ldapAttributeMaps = new HashSet<>();
    private Set<LdapAttributeToGroupPolicyMapping> ldapAttributeToGroupPolicyMappings = new HashSet<>();

    public Set<LdapAttributeMapping> getLdapAttributeMaps() {
        return ldapAttributeMaps;
    }

    public void setLdapAttributeMaps(Set<LdapAttributeMapping> ldapAttributeMaps) {
        this.ldapAttributeMaps = ldapAttributeMaps;
    }

    public Set<LdapAttributeToGroupPolicyMapping> getLdapAttributeToGroupPolicyMappings() {
        return ldapAttributeToGroupPolicyMappings;
    }

    public void setLdapAttributeToGroupPolicyMappings(Set<LdapAttributeToGroupPolicyMapping> ldapAttributeToGroupPolicyMappings) {
        this.ldapAttributeToGroupPolicyMappings = ldapAttributeToGroupPolicyMappings;
    }

    /**
     * Overridden only to add constraints: the name is required and must hold no semicolon, line
     * break or HTML, but unlike DAPXml it is not limited to the object-name character set.
     */
    @Override
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return name;
    }
}
