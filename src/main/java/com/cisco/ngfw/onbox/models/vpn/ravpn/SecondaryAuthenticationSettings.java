/*
 * Holds the settings for a second authentication step of a connection profile: its own identity
 * source and local fallback, the source of the session username, how a certificate yields a
 * username, and how the password is obtained. It uses the UsernameIdentitySource and PasswordType
 * enums from RaVpnConnectionProfile, so changing their constants there changes what this class can
 * hold. Each field is plain state behind a getter and setter, with no checks across fields.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.Pattern;

public class SecondaryAuthenticationSettings extends NestedEntity {

    private IdentitySourceBase authenticationIdentitySource;

    /**
     * Only a LocalIdentitySource can be stored as the fallback, matching the primary profile's
     * field of the same name.
     */
    private LocalIdentitySource fallbackLocalIdentitySource;

    /**
     * Boolean.FALSE unboxes to false, so the flag starts off.
     */
    private boolean usePrimaryUsername = Boolean.FALSE;

    /**
     * Defaults to PRIMARY. The setter accepts null, which then replaces the default.
     */
    private RaVpnConnectionProfile.UsernameIdentitySource sessionUsernameIdentitySource = RaVpnConnectionProfile.UsernameIdentitySource.PRIMARY;

    private CertificateUserNameSettings certificateUsernameSettings;

    /**
     * Defaults to PROMPT. Nothing here requires commonPassword to be set when COMMON_PASSWORD is
     * chosen.
     */
    private RaVpnConnectionProfile.PasswordType passwordType = RaVpnConnectionProfile.PasswordType.PROMPT;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String commonPassword;

    /**
     * @return the authenticationIdentitySource
     */
    public IdentitySourceBase getAuthenticationIdentitySource() {
        return authenticationIdentitySource;
    }

    /**
     * @param authenticationIdentitySource the authenticationIdentitySource to set
     */
    public void setAuthenticationIdentitySource(IdentitySourceBase authenticationIdentitySource) {
        this.authenticationIdentitySource = authenticationIdentitySource;
    }

    /**
     * @return the fallbackLocalIdentitySource
     */
    public LocalIdentitySource getFallbackLocalIdentitySource() {
        return fallbackLocalIdentitySource;
    }

    /**
     * @param fallbackLocalIdentitySource the fallbackLocalIdentitySource to set
     */
    public void setFallbackLocalIdentitySource(LocalIdentitySource fallbackLocalIdentitySource) {
        this.fallbackLocalIdentitySource = fallbackLocalIdentitySource;
    }

    /**
     * @return the usePrimaryUsername
     */
    public boolean getUsePrimaryUsername() {
        return usePrimaryUsername;
    }

    /**
     * @param usePrimaryUsername the usePrimaryUsername to set
     */
    public void setUsePrimaryUsername(boolean usePrimaryUsername) {
        this.usePrimaryUsername = usePrimaryUsername;
    }

    /**
     * @return the sessionUsernameIdentitySource
     */
    public RaVpnConnectionProfile.UsernameIdentitySource getSessionUsernameIdentitySource() {
        return sessionUsernameIdentitySource;
    }

    /**
     * @param sessionUsernameIdentitySource the sessionUsernameIdentitySource to set
     */
    public void setSessionUsernameIdentitySource(
            RaVpnConnectionProfile.UsernameIdentitySource sessionUsernameIdentitySource) {
        this.sessionUsernameIdentitySource = sessionUsernameIdentitySource;
    }

    /**
     * @return the certificateUsernameSettings
     */
    public CertificateUserNameSettings getCertificateUsernameSettings() {
        return certificateUsernameSettings;
    }

    /**
     * @param certificateUsernameSettings the certificateUsernameSettings to set
     */
    public void setCertificateUsernameSettings(CertificateUserNameSettings certificateUsernameSettings) {
        this.certificateUsernameSettings = certificateUsernameSettings;
    }


    /**
     * @return the passwordType
     */
    public RaVpnConnectionProfile.PasswordType getPasswordType() {
        return passwordType;
    }

    /**
     * @param passwordType the passwordType to set
     */
    public void setPasswordType(RaVpnConnectionProfile.PasswordType passwordType) {
        this.passwordType = passwordType;
    }

    /**
     * @return the commonPassword
     */
    public String getCommonPassword() {
        // Returns the stored string as it is, with no masking.
        return commonPassword;
    }

    /**
     * @param commonPassword the commonPassword to set
     */
    public void setCommonPassword(String commonPassword) {
        this.commonPassword = commonPassword;
    }


}
