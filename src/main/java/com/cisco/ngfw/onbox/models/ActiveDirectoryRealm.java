/*
 * LDAP realm with one extra required field, the Active Directory primary domain. It is exposed as
 * eoType IdentityRealm and marked ExportToSqlite.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@EOTypeInfo(eoType = "IdentityRealm")
public class ActiveDirectoryRealm extends LDAPRealm implements ExportToSqlite {

    /**
     * The domain must be non-null, contain no HTML, and contain no semicolon or newline.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String adPrimaryDomain;

    public String getAdPrimaryDomain() {
        return adPrimaryDomain;
    }

    public void setAdPrimaryDomain(String adPrimaryDomain) {
        this.adPrimaryDomain = adPrimaryDomain;
    }

}
