/*
 * Settings of one AnyConnect remote-access connection profile: its group policy, how clients
 * authenticate and which certificates are used, how usernames are taken from client certificates,
 * and the network setup around the outside and inside interfaces. Every field is plain data behind
 * a getter and setter pair; the setters store what they get and nothing here checks one field
 * against another. Validation annotations mark which values must be present and which strings may
 * not hold semicolons or HTML. Three nested enums list the authentication methods and certificate
 * choices, two of them with the string each maps to.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.annotations.ApiFieldRequired;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.IdentitySourceBase;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.LocalIdentitySource;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@RequiresLicense(hasRAVPNFeature = true, needsCryptoCompliance = true)
@Deprecated
public class AnyConnectProfile extends VpnConnectionProfileBase {

    /**
     * Bean Validation rejects a null group policy even though the field starts as null, so one
     * must be set before the profile validates.
     */
    @NotNull
    @ApiFieldRequired(false)
    private AnyConnectGroupPolicy groupPolicy = null;

    /**
     * Both identity sources start as null and carry no validation annotation, so either may stay
     * unset.
     */
    private IdentitySourceBase authenticationIdentitySource = null;

    private LocalIdentitySource fallbackLocalIdentitySource = null;

    /**
     * Defaults to AAA; see ClientAuthMethod for the string each choice maps to.
     */
    @NotNull
    private ClientAuthMethod authMethod = ClientAuthMethod.AAA;

    /*
     * Server Certificate
     */
    @NotNull
    private InternalCertificate serverCertificate = null;

    /**
     * Starts as an empty TreeSet, so certificates are ordered and deduplicated by their compareTo;
     * the getter hands back this set itself.
     */
    private SortedSet<ExternalCACertificate> clientCACertificates = new TreeSet<>();

    /**
     * Defaults to SPECIFIED_FIELD, paired below with CN as primary and OU as secondary field; the
     * class does not check that those fields are set or that they differ.
     */
    private UsernameFromCertificate usernameFromCertificate = UsernameFromCertificate.SPECIFIED_FIELD;

    private CertificateField usernamePrimaryField = CertificateField.CN_COMMMON_NAME;

    private CertificateField usernameSecondaryField = CertificateField.OU_ORGANISATIONAL_UNIT;

    private Boolean prefillUsernameFromCertificate = Boolean.FALSE;

    private Boolean disablePrefilledUsernameEdit = Boolean.FALSE;

    private Boolean stripGroupFromUsername = Boolean.FALSE;

    private Boolean stripRealmFromUsername = Boolean.FALSE;

    /*
     * Network Setup
     */
    @NotNull
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "AnyConnect profile")
    @NotECMPZoneInterface
    private InterfaceBase outsideInterface = null;

    /**
     * Null passes; otherwise a semicolon or, because '.' skips line terminators, a line break
     * fails validation. domainName below uses the same rule.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String outsideFqdn = null;

    /**
     * The IPv4 and IPv6 pools are independent and both optional here; neither has a default.
     */
    private NetworkObject ipv4LocalAddressPool = null;

    private NetworkObject ipv6LocalAddressPool = null;

    /**
     * Unlike the set fields this list starts as null, not empty, and its entries are not validated
     * here.
     */
    private List<String> dnsServers = null;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String domainName = null;

    /**
     * Both flags are required and start as FALSE; unlike the username flags they may not be null
     * when validated.
     */
    @NotNull
    private Boolean exemptNatRule = Boolean.FALSE;

    @NotNull
    private Boolean splitTunnel = Boolean.FALSE;

    /**
     * Starts as an empty TreeSet; no count or overlap with outsideInterface is checked in this
     * class.
     */
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "any connect profile")
    private SortedSet<InterfaceBase> insideInterfaces = new TreeSet<>();

    /**
     * Also an empty TreeSet by default, so ordering and duplicates follow the network objects'
     * compareTo.
     */
    private SortedSet<NetworkObjectBase> insideNetworks = new TreeSet<>();

    public AnyConnectProfile() {
        super();
    }

    public AnyConnectGroupPolicy getGroupPolicy() {
        return groupPolicy;
    }

    public void setGroupPolicy(AnyConnectGroupPolicy groupPolicy) {
        this.groupPolicy = groupPolicy;
    }

    public IdentitySourceBase getAuthenticationIdentitySource() {
        return authenticationIdentitySource;
    }

    public void setAuthenticationIdentitySource(IdentitySourceBase authenticationIdentitySource) {
        this.authenticationIdentitySource = authenticationIdentitySource;
    }

    public LocalIdentitySource getFallbackLocalIdentitySource() {
        return fallbackLocalIdentitySource;
    }

    public void setFallbackLocalIdentitySource(LocalIdentitySource fallbackLocalIdentitySource) {
        this.fallbackLocalIdentitySource = fallbackLocalIdentitySource;
    }

    public InternalCertificate getServerCertificate() {
        return serverCertificate;
    }

    public void setServerCertificate(InternalCertificate serverCertificate) {
        this.serverCertificate = serverCertificate;
    }

    public InterfaceBase getOutsideInterface() {
        return outsideInterface;
    }

    public void setOutsideInterface(InterfaceBase outsideInterface) {
        this.outsideInterface = outsideInterface;
    }

    public String getOutsideFqdn() {
        return outsideFqdn;
    }

    public void setOutsideFqdn(String outsideFqdn) {
        this.outsideFqdn = outsideFqdn;
    }

    public NetworkObject getIpv4LocalAddressPool() {
        return ipv4LocalAddressPool;
    }

    /**
     * The parameter name differs, but this sets the IPv4 pool only.
     */
    public void setIpv4LocalAddressPool(NetworkObject localAddressPool) {
        this.ipv4LocalAddressPool = localAddressPool;
    }

    public NetworkObject getIpv6LocalAddressPool() {
        return ipv6LocalAddressPool;
    }

    public void setIpv6LocalAddressPool(NetworkObject ipv6LocalAddressPool) {
        this.ipv6LocalAddressPool = ipv6LocalAddressPool;
    }

    /**
     * May return null, since dnsServers has no default list.
     */
    public List<String> getDnsServers() {
        return dnsServers;
    }

    public void setDnsServers(List<String> dnsServers) {
        this.dnsServers = dnsServers;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public Boolean getExemptNatRule() {
        return exemptNatRule;
    }

    public void setExemptNatRule(Boolean exemptNatRule) {
        this.exemptNatRule = exemptNatRule;
    }

    public Boolean getSplitTunnel() {
        return splitTunnel;
    }

    public void setSplitTunnel(Boolean splitTunnel) {
        this.splitTunnel = splitTunnel;
    }

    public SortedSet<InterfaceBase> getInsideInterfaces() {
        return insideInterfaces;
    }

    public void setInsideInterfaces(SortedSet<InterfaceBase> insideInterfaces) {
        this.insideInterfaces = insideInterfaces;
    }

    public SortedSet<NetworkObjectBase> getInsideNetworks() {
        return insideNetworks;
    }

    public void setInsideNetworks(SortedSet<NetworkObjectBase> insideNetworks) {
        this.insideNetworks = insideNetworks;
    }

    /**
     * Getters for the set fields return the stored set itself, so a caller adding to it changes
     * this profile directly.
     */
    public SortedSet<ExternalCACertificate> getClientCACertificates() {
        return clientCACertificates;
    }

    public void setClientCACertificates(SortedSet<ExternalCACertificate> clientCaCertificates) {
        this.clientCACertificates = clientCaCertificates;
    }

    public ClientAuthMethod getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(ClientAuthMethod authMethod) {
        this.authMethod = authMethod;
    }

    public Boolean getPrefillUsernameFromCertificate() {
        return prefillUsernameFromCertificate;
    }

    public void setPrefillUsernameFromCertificate(Boolean prefillUsernameFromCertificate) {
        this.prefillUsernameFromCertificate = prefillUsernameFromCertificate;
    }

    public Boolean getDisablePrefilledUsernameEdit() {
        return disablePrefilledUsernameEdit;
    }

    public void setDisablePrefilledUsernameEdit(Boolean disablePrefilledUsernameEdit) {
        this.disablePrefilledUsernameEdit = disablePrefilledUsernameEdit;
    }

    public UsernameFromCertificate getUsernameFromCertificate() {
        return usernameFromCertificate;
    }

    public void setUsernameFromCertificate(UsernameFromCertificate usernameFromCertificate) {
        this.usernameFromCertificate = usernameFromCertificate;
    }

    public CertificateField getUsernamePrimaryField() {
        return usernamePrimaryField;
    }

    public void setUsernamePrimaryField(CertificateField usernamePrimaryField) {
        this.usernamePrimaryField = usernamePrimaryField;
    }

    public CertificateField getUsernameSecondaryField() {
        return usernameSecondaryField;
    }

    public void setUsernameSecondaryField(CertificateField usernameSecondaryField) {
        this.usernameSecondaryField = usernameSecondaryField;
    }

    public Boolean getStripGroupFromUsername() {
        return stripGroupFromUsername;
    }

    public void setStripGroupFromUsername(Boolean stripGroupFromUsername) {
        this.stripGroupFromUsername = stripGroupFromUsername;
    }

    public Boolean getStripRealmFromUsername() {
        return stripRealmFromUsername;
    }

    public void setStripRealmFromUsername(Boolean stripRealmFromUsername) {
        this.stripRealmFromUsername = stripRealmFromUsername;
    }

    /**
     * AAA_AND_CLIENT_CERTIFICATE maps to "aaa certificate", the two single values joined by a
     * space.
     */
    public enum ClientAuthMethod {
        AAA("aaa"),
        CLIENT_CERTIFICATE("certificate"),
        AAA_AND_CLIENT_CERTIFICATE("aaa certificate");

        private final String value;

        ClientAuthMethod(String value) {
            this.value = value;
        }

        /**
         * Returns the lowercase keyword for the method, for example "certificate" for
         * CLIENT_CERTIFICATE.
         */
        public String xmlValue() {
            return value;
        }
    }

    public enum UsernameFromCertificate {
        ENTIRE_DN, SPECIFIED_FIELD
    }

    /**
     * Constants pair a readable name with the short attribute code from xmlValue, for example
     * GN_GIVEN_NAME gives "GN"; only NONE maps to a lowercase word, "none".
     */
    public enum CertificateField {
        NONE("none"),
        C_COUNTRY("C"),
        CN_COMMMON_NAME("CN"),
        DNQ_DN_QUALIFIER("DNQ"),
        EA_EMAIL_ADDRESS("EA"),
        GENQ_GENERATIONAL_QUALIFIER("GENQ"),
        GN_GIVEN_NAME("GN"),
        I_INITIAL("I"),
        L_LOCALITY("L"),
        N_NAME("N"),
        O_ORGANISATION("O"),
        OU_ORGANISATIONAL_UNIT("OU"),
        SER_SERIAL_NUMBER("SER"),
        SN_SURNAME("SN"),
        SP_STATE_PROVINCE("SP"),
        T_TITLE("T"),
        UID_USER_ID("UID"),
        UPN_USER_PRINCIPAL_NAME("UPN");

        private final String value;

        CertificateField(String value) {
            this.value = value;
        }

        public String xmlValue() {
            return value;
        }
    }
}
