/*
 * Models an SNMP user account: a name, a security level, and optional pairs of authentication and
 * encryption algorithm plus password. It implements SNMPAuthentication, so an
 * SNMPv3SecurityConfiguration can point at a single user, and SNMPUserGroup collects users of this
 * type. Only the name and the level are required; the algorithm and password fields carry no
 * @NotNull.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

public class SNMPUser extends ConfigEntity implements SNMPAuthentication {

    /**
     * Optional: null passes, and a value is limited to 200 characters with no HTML and no
     * semicolon.
     */
    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String description;

    /**
     * The only required field besides the name; the algorithm and password fields are checked
     * apart from the level chosen here.
     */
    @NotNull
    private SNMPSecurityLevel securityLevel;

    private SNMPAuthenticationAlgorithm authenticationAlgorithm;

    /**
     * Passwords are plain strings here, not EncryptedString; they must contain no semicolon and no
     * HTML, and null passes both checks.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String authenticationPassword;

    /**
     * Chosen from SNMPEncryptionAlgorithm and written to JSON as that enum's text, such as "3DES".
     */
    private SNMPEncryptionAlgorithm encryptionAlgorithm;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String encryptionPassword;

    /**
     * The name must be non-blank and at most 33 characters, and both failures report the same
     * message key; semicolons are rejected, but no HTML check is applied to the name.
     */
    @Override
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @Length(max = 33, message = "VAL.snmpInvalidSnmpUserNameLength")
    @NotBlank(message = "VAL.snmpInvalidSnmpUserNameLength")
    public String getName() {
        return super.getName();
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SNMPSecurityLevel getSecurityLevel() {
        return this.securityLevel;
    }

    public void setSecurityLevel(SNMPSecurityLevel securityLevel) {
        this.securityLevel = securityLevel;
    }

    public SNMPAuthenticationAlgorithm getAuthenticationAlgorithm() {
        return this.authenticationAlgorithm;
    }

    public void setAuthenticationAlgorithm(SNMPAuthenticationAlgorithm authenticationAlgorithm) {
        this.authenticationAlgorithm = authenticationAlgorithm;
    }

    public String getAuthenticationPassword() {
        return this.authenticationPassword;
    }

    public void setAuthenticationPassword(String authenticationPassword) {
        this.authenticationPassword = authenticationPassword;
    }

    public SNMPEncryptionAlgorithm getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    public void setEncryptionAlgorithm(SNMPEncryptionAlgorithm encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public String getEncryptionPassword() {
        return this.encryptionPassword;
    }

    public void setEncryptionPassword(String encryptionPassword) {
        this.encryptionPassword = encryptionPassword;
    }
}
