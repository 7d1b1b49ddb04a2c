/*
 * A named set of SNMPUser entries that can stand wherever an SNMPAuthentication is expected, such
 * as in SNMPv3SecurityConfiguration. The name is capped at 33 characters but, unlike SNMPUser's,
 * is not marked as required.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Set;

import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotEmpty;

public class SNMPUserGroup extends ConfigEntity implements SNMPAuthentication {

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String description;

    @NotEmpty(message = "VAL.snmpUserGroupContainAltLeastOneUser")
    private Set<SNMPUser> users;

    public String getDescription() {
        return this.description;
    }

    @Override
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @Length(max = 33, message = "VAL.stringTooLong|${validatedValue}|{max}")
    public String getName() {
        return super.getName();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Set<SNMPUser> getUsers() {
        return this.users;
    }

    public void setUsers(Set<SNMPUser> users) {
        this.users = users;
    }
}
