/*
 * Describes how the remote-access VPN gateway faces the network: the outside interface and server
 * certificate it presents, trusted client CA certificates, an optional FQDN and port, and inside
 * interfaces and networks. Validation annotations hold the rules: the outside interface and server
 * certificate are required, several interface kinds are excluded, strings may not contain
 * semicolons or HTML, and the port must lie in 1..65535. RaVpn and RaVpnConnection embed this
 * object with @Valid, so these checks run whenever the owning object is validated.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.NetworkObjectBase;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

public class VpnGatewaySettings extends NestedEntity {

    @NotNull
    @NotHAInterface
    @NotMemberInterface (dependingObjectName = "VPN gateway settings")
    @NotECMPZoneInterface
    private InterfaceBase outsideInterface = null;

    /**
     * Also null by default and required, so both outsideInterface and serverCertificate must be
     * set before validation passes.
     */
    @NotNull
    private InternalCertificate serverCertificate = null;

    /**
     * Sorted by the certificates' natural ordering, empty by default and not required.
     */
    private SortedSet<ExternalCACertificate> clientCACertificates = new TreeSet<>();

    @NotNull
    private Boolean exemptNatRule = Boolean.FALSE;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String outsideFqdn;

    private boolean bypassAccessControlForVPNTraffic = Boolean.FALSE;

    /**
     * Inside interfaces carry two of the outside interface's three interface checks but not the
     * ECMP-zone one.
     */
    @NotHAInterface
    @NotMemberInterface (dependingObjectName = "VPN gateway settings")
    private SortedSet<InterfaceBase> insideInterfaces = new TreeSet<>();

    private SortedSet<NetworkObjectBase> insideNetworks = new TreeSet<>();

    // port of the listening interface, default value 443
    @Range (min = 1, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private int port = VpnConstants.WEBVPN_DEFAULT_PORT;

    /**
     * @return the outsideInterface
     */
    public InterfaceBase getOutsideInterface() {
        return outsideInterface;
    }

    /**
     * @param outsideInterface the outsideInterface to set
     */
    public void setOutsideInterface(InterfaceBase outsideInterface) {
        this.outsideInterface = outsideInterface;
    }

    /**
     * @return the serverCertificate
     */
    public InternalCertificate getServerCertificate() {
        return serverCertificate;
    }

    /**
     * @param serverCertificate the serverCertificate to set
     */
    public void setServerCertificate(InternalCertificate serverCertificate) {
        this.serverCertificate = serverCertificate;
    }

    /**
     * @return the clientCACertificates
     */
    public SortedSet<ExternalCACertificate> getClientCACertificates() {
        // Returns the live set, so adding certificates to it changes these settings directly.
        return clientCACertificates;
    }

    /**
     * @param clientCaCertificates the clientCaCertificates to set
     */
    public void setClientCACertificates(SortedSet<ExternalCACertificate> clientCaCertificates) {
        this.clientCACertificates = clientCaCertificates;
    }

    /**
     * @return the exemptNatRule
     */
    public Boolean getExemptNatRule() {
        return exemptNatRule;
    }

    /**
     * @param exemptNatRule the exemptNatRule to set
     */
    public void setExemptNatRule(Boolean exemptNatRule) {
        this.exemptNatRule = exemptNatRule;
    }

    /**
     * @return the outsideFqdn
     */
    public String getOutsideFqdn() {
        return outsideFqdn;
    }

    /**
     * @param outsideFqdn the outsideFqdn to set
     */
    public void setOutsideFqdn(String outsideFqdn) {
        this.outsideFqdn = outsideFqdn;
    }

    /**
     * @return the bypassAccessControlForVPNTraffic
     */
    public boolean getBypassAccessControlForVPNTraffic() {
        return bypassAccessControlForVPNTraffic;
    }

    /**
     * @param bypassAccessControlForVPNTraffic the bypassAccessControlForVPNTraffic to set
     */
    public void setBypassAccessControlForVPNTraffic(boolean bypassAccessControlForVPNTraffic) {
        this.bypassAccessControlForVPNTraffic = bypassAccessControlForVPNTraffic;
    }

    /**
     * @return the insideInterfaces
     */
    public SortedSet<InterfaceBase> getInsideInterfaces() {
        return insideInterfaces;
    }

    /**
     * @param insideInterfaces the insideInterfaces to set
     */
    public void setInsideInterfaces(SortedSet<InterfaceBase> insideInterfaces) {
        this.insideInterfaces = insideInterfaces;
    }

    /**
     * @return the insideNetworks
     */
    public SortedSet<NetworkObjectBase> getInsideNetworks() {
        return insideNetworks;
    }

    /**
     * @param insideNetworks the insideNetworks to set
     */
    public void setInsideNetworks(SortedSet<NetworkObjectBase> insideNetworks) {
        this.insideNetworks = insideNetworks;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port the port to set
     */
    public void setPort(int port) {
        // Stores any int. Out-of-range values such as 0 or 70000 are caught only when the @Range
        // rule runs during validation, not here.
        this.port = port;
    }
}
