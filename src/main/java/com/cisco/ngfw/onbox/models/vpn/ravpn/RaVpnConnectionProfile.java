/*
 * Describes one remote-access connection profile: the default group policy, the identity sources
 * that authenticate, authorize and account users, how clients prove identity, and where client
 * addresses come from. A nested SecondaryAuthenticationSettings object adds a second login step
 * and reuses two enums declared at the bottom of this class. Most fields are plain state behind
 * getters and setters. Validation requires a default group policy and an auth method and allows at
 * most ten DHCP servers. Enums with an xmlValue method map each constant to a fixed string; the
 * others carry only their constant names.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.vpn.VpnConnectionProfileBase;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@RequiresLicense(hasRAVPNFeature = true, needsCryptoCompliance = true)
public class RaVpnConnectionProfile extends VpnConnectionProfileBase {

    /**
     * Required: a profile without a default group policy fails validation.
     */
    @NotNull
    private RaVpnGroupPolicy defaultGroupPolicy;

    private IdentitySourceBase authenticationIdentitySource;

    private IdentitySourceBase authorizationIdentitySource;

    private IdentitySourceBase accountingIdentitySource;

    /**
     * This field takes a narrower type than the other sources, so it holds only a
     * LocalIdentitySource or null.
     */
    private LocalIdentitySource fallbackLocalIdentitySource;

    /**
     * @return the authMethod
     */
    public ClientAuthMethod getAuthMethod() {
        return authMethod;
    }

    /**
     * @param authMethod the authMethod to set
     */
    public void setAuthMethod(ClientAuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    @NotNull
    private ClientAuthMethod authMethod = ClientAuthMethod.AAA;

    /**
     * Certificate-derived username settings, null until set. Nothing in this class ties them to
     * the chosen authMethod.
     */
    private CertificateUserNameSettings certificateUsernameSettings;

    /**
     * Null unless a caller supplies settings, since no default instance is created.
     */
    private SecondaryAuthenticationSettings secondaryAuthenticationSettings;

    /**
     * The Boolean.FALSE initializer auto-unboxes to primitive false, so both strip flags start off
     * and can never hold null.
     */
    @NotNull
    private boolean stripGroupFromUsername = Boolean.FALSE;

    @NotNull
    private boolean stripRealmFromUsername = Boolean.FALSE;

    /**
     * Local address pool is a set of network objects used to assign IP address to the connected RA VPN clients.
     */
    private SortedSet<NetworkObject> ipv4LocalAddressPool = new TreeSet<NetworkObject>();

    /**
     * Both address pools start as empty TreeSets ordered by the elements' natural ordering, so
     * NetworkObject entries that compare equal are stored once.
     */
    private SortedSet<NetworkObject> ipv6LocalAddressPool = new TreeSet<NetworkObject>();

    @Size(max = 10, message = "VAL.raVpnConnectionProfileDhcpServerMaxLimit")
    private SortedSet<NetworkObject> dhcpServersForAddressAssignment = new TreeSet<NetworkObject>();

    /**
     * The alias and URL sets keep strings in lexicographic order and store exact duplicates once.
     * Adding null to these naturally ordered TreeSets throws NullPointerException.
     */
    private SortedSet<String> groupAlias = new TreeSet<String>();

    private SortedSet<String> groupUrl = new TreeSet<String>();
    /**
     * @return the defaultGroupPolicy
     */
    public RaVpnGroupPolicy getDefaultGroupPolicy() {
        return defaultGroupPolicy;
    }

    /**
     * @param defaultGroupPolicy the defaultGroupPolicy to set
     */
    public void setDefaultGroupPolicy(RaVpnGroupPolicy defaultGroupPolicy) {
        this.defaultGroupPolicy = defaultGroupPolicy;
    }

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
     * @return the authorizationIdentitySource
     */
    public IdentitySourceBase getAuthorizationIdentitySource() {
        return authorizationIdentitySource;
    }

    /**
     * @param authorizationIdentitySource the authorizationIdentitySource to set
     */
    public void setAuthorizationIdentitySource(IdentitySourceBase authorizationIdentitySource) {
        this.authorizationIdentitySource = authorizationIdentitySource;
    }

    /**
     * @return the accountingIdentitySource
     */
    public IdentitySourceBase getAccountingIdentitySource() {
        return accountingIdentitySource;
    }

    /**
     * @param accountingIdentitySource the accountingIdentitySource to set
     */
    public void setAccountingIdentitySource(IdentitySourceBase accountingIdentitySource) {
        this.accountingIdentitySource = accountingIdentitySource;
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
     * @return the stripGroupFromUsername
     */
    public boolean getStripGroupFromUsername() {
        return stripGroupFromUsername;
    }

    /**
     * @param stripGroupFromUsername the stripGroupFromUsername to set
     */
    public void setStripGroupFromUsername(boolean stripGroupFromUsername) {
        this.stripGroupFromUsername = stripGroupFromUsername;
    }

    /**
     * @return the stripRealmFromUsername
     */
    public boolean getStripRealmFromUsername() {
        return stripRealmFromUsername;
    }

    /**
     * @param stripRealmFromUsername the stripRealmFromUsername to set
     */
    public void setStripRealmFromUsername(boolean stripRealmFromUsername) {
        this.stripRealmFromUsername = stripRealmFromUsername;
    }

    /**
     * @return the ipv4LocalAddressPool
     */
    public SortedSet<NetworkObject> getIpv4LocalAddressPool() {
        // Returns the live set, not a copy, so adding to it changes this profile's pool. The other
        // collection getters here behave the same way.
        return ipv4LocalAddressPool;
    }

    /**
     * @param ipv4LocalAddressPool the ipv4LocalAddressPool to set
     */
    public void setIpv4LocalAddressPool(SortedSet<NetworkObject> ipv4LocalAddressPool) {
        // Stores the given set as is. Passing null leaves the pool null, and a caller that keeps
        // the reference can go on changing it.
        this.ipv4LocalAddressPool = ipv4LocalAddressPool;
    }

    /**
     * @return the ipv6LocalAddressPool
     */
    public SortedSet<NetworkObject> getIpv6LocalAddressPool() {
        return ipv6LocalAddressPool;
    }

    /**
     * @param ipv6LocalAddressPool the ipv6LocalAddressPool to set
     */
    public void setIpv6LocalAddressPool(SortedSet<NetworkObject> ipv6LocalAddressPool) {
        this.ipv6LocalAddressPool = ipv6LocalAddressPool;
    }

    /**
     * @return the groupAlias
     */
    public SortedSet<String> getGroupAlias() {
        return groupAlias;
    }

    /**
     * @param groupAlias the groupAlias to set
     */
    public void setGroupAlias(SortedSet<String> groupAlias) {
        this.groupAlias = groupAlias;
    }

    /**
     * @return the groupUrl
     */
    public SortedSet<String> getGroupUrl() {
        return groupUrl;
    }

    /**
     * @param groupUrl the groupUrl to set
     */
    public void setGroupUrl(SortedSet<String> groupUrl) {
        this.groupUrl = groupUrl;
    }

    /**
     * @return the dhcpServersForAddressAssignment
     */
    public SortedSet<NetworkObject> getDhcpServersForAddressAssignment() {
        return dhcpServersForAddressAssignment;
    }

    /**
     * @param dhcpServersForAddressAssignment the dhcpServersForAddressAssignment to set
     */
    public void setDhcpServersForAddressAssignment(SortedSet<NetworkObject> dhcpServersForAddressAssignment) {
        this.dhcpServersForAddressAssignment = dhcpServersForAddressAssignment;
    }


    /**
     * @return the secondaryAuthenticationSettings
     */
    public SecondaryAuthenticationSettings getSecondaryAuthenticationSettings() {
        // Returns null until a settings object has been set, so callers must check before reading
        // its fields.
        return secondaryAuthenticationSettings;
    }

    /**
     * @param secondaryAuthenticationSettings the secondaryAuthenticationSettings to set
     */
    public void setSecondaryAuthenticationSettings(SecondaryAuthenticationSettings secondaryAuthenticationSettings) {
        this.secondaryAuthenticationSettings = secondaryAuthenticationSettings;
    }

    /**
     * Each constant carries the string returned by xmlValue. CLIENT_CERTIFICATE_AND_AAA maps to
     * the two words aaa and certificate, in that order, separated by one space.
     */
    public enum ClientAuthMethod {
        AAA ("aaa"),
        CLIENT_CERTIFICATE ("certificate"),
        CLIENT_CERTIFICATE_AND_AAA ("aaa certificate"),
        SAML ("saml");

        private final String value;

        private ClientAuthMethod(String value) {
            this.value = value;
        }

        public String xmlValue() {
            return value;
        }
    }

    /**
     * Unlike the neighbouring enums, this one has no string mapping, so only the constant names
     * identify the choices.
     */
    public enum UsernameFromCertificate {
        ENTIRE_DN,
        SPECIFIED_FIELD,
    }

    /**
     * Maps each certificate field choice to its short code through xmlValue: CN_COMMON_NAME gives
     * CN. NONE gives the lowercase word none rather than a code.
     */
    public enum CertificateField {

        NONE ("none"),
        C_COUNTRY ("C"),
        CN_COMMON_NAME ("CN"),
        DNQ_DN_QUALIFIER ("DNQ"),
        EA_EMAIL_ADDRESS ("EA"),
        GENQ_GENERATIONAL_QUALIFIER ("GENQ"),
        GN_GIVEN_NAME ("GN"),
        I_INITIAL ("I"),
        L_LOCALITY ("L"),
        N_NAME ("N"),
        O_ORGANISATION ("O"),
        OU_ORGANISATIONAL_UNIT ("OU"),
        SER_SERIAL_NUMBER ("SER"),
        SN_SURNAME ("SN"),
        SP_STATE_PROVINCE ("SP"),
        T_TITLE ("T"),
        UID_USER_ID ("UID"),
        UPN_USER_PRINCIPAL_NAME ("UPN");

        private final String value;

        private CertificateField(String value) {
            this.value = value;
        }

        public String xmlValue() {
            return value;
        }
    }

    /**
     * SecondaryAuthenticationSettings uses this enum, with its sessionUsernameIdentitySource
     * defaulting to PRIMARY. xmlValue returns the lowercase form of each name.
     */
    public enum UsernameIdentitySource {
        PRIMARY ("primary"),
        SECONDARY ("secondary");

        private final String value;

        private UsernameIdentitySource(String value) {
            this.value = value;
        }

        public String xmlValue() {
            return value;
        }
    }

    /**
     * SecondaryAuthenticationSettings uses this enum as its passwordType, with PROMPT as the
     * default. It has no xmlValue mapping.
     */
    public enum PasswordType {
        PROMPT,
        PRIMARY_IDENTITYSOURCE_PASSWORD,
        COMMON_PASSWORD
    }
}
