package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.vpn.ravpn.LdapAttributeMap;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stored under the IdentityRealm EO type and exported to SQLite.
 */
@EOTypeInfo(eoType = "IdentityRealm")
public class LDAPRealm extends IdentityRealmBase implements ExportToSqlite {
    private static Logger logger = LoggerFactory.getLogger(LDAPRealm.class);

    /**
     * Required. The value may not contain HTML or a semicolon, though an empty string passes the
     * pattern.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String dirUsername;

    /**
     * Required. The value is held as an EncryptedString rather than a plain String.
     */
    @NotNull
    private EncryptedString dirPassword;

    /**
     * Required. The same HTML and semicolon rules apply as for dirUsername.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String baseDN;

    /**
     * Optional, with no validation annotations, so it may be null.
     */
    private LdapAttributeMap ldapAttributeMap;

    /**
     * @return the ldapAttributeMap
     */
    public LdapAttributeMap getLdapAttributeMap() {
        return this.ldapAttributeMap;
    }

    /**
     * @param ldapAttributesMap the ldapAttributesMap to set
     */
    public void setLdapAttributeMap(LdapAttributeMap ldapAttributesMap) {
        this.ldapAttributeMap = ldapAttributesMap;
    }

    /**
     * Gets the directory username.
     *
     * @return the directory username
     */
    public String getDirUsername() {
        return this.dirUsername;
    }

    /**
     * Sets the directory username.
     *
     * @param dirUsername the directory username
     */
    public void setDirUsername(String dirUsername) {
        this.dirUsername = dirUsername;
    }

    /**
     * Gets the directory password.
     *
     * @return the directory password
     */
    public EncryptedString getDirPassword() {
        return this.dirPassword;
    }

    /**
     * Sets the directory password.
     *
     * @param dirPassword the directory password
     */
    public void setDirPassword(EncryptedString dirPassword) {
        this.dirPassword = dirPassword;
    }

    /**
     * Get base distinguished name
     *
     * @return the base distinguished name
     */
    public String getBaseDN() {
        return this.baseDN;
    }

    /**
     * Set base distinguished name.
     *
     * @param baseDN String base distinguished name
     */
    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }
}
