package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.IP;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;

/**
 * Wraps interface level commands for configuring IPv6 addressing
 */
public class InterfaceIPv6 extends NestedEntity {

    /**
     * Interface IPv6 enable status
     */
    private boolean enabled;
    
    /**
     * IPv6 Auto configuration status
     */
    private boolean autoConfig;
    
    /**
     * IPv6 DHCP for Managed Config
     */
    private boolean dhcpForManagedConfig;
    
    /**
     * IPv6 DHCP for Other Config
     */
    private boolean dhcpForOtherConfig;
    
    /**
     * IPv6 Enable RA
     */
    private boolean  enableRA;
    
    /**
     * IPv6 DAD Attempts
     */
    private Integer dadAttempts = 1;
    
    /**
     * IPv6 Link-local Address
     */
    @Valid
    @IP(allowMulticast = false, allowLoopback = false, allowRD = false)
    private HAIPv6Address linkLocalAddress;
    
    /**
     * Each address is validated in turn; a null list is left as is, and addIpv6Address creates it
     * on first use.
     */
    @Valid
    private List<HAIPv6Address> ipAddresses;
    
    /**
     * Each prefix is validated in turn; a null list is left as is, and addPrefix creates it on
     * first use.
     */
    @Valid
    private List<IPv6Prefix> prefixes;

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the autoConfig
     */
    public boolean isAutoConfig() {
        return autoConfig;
    }

    /**
     * @param autoConfig the autoConfig to set
     */
    public void setAutoConfig(boolean autoConfig) {
        this.autoConfig = autoConfig;
    }

    /**
     * @return the dhcpForManagedConfig
     */
    public boolean isDhcpForManagedConfig() {
        return dhcpForManagedConfig;
    }

    /**
     * @param dhcpForManagedConfig the dhcpForManagedConfig to set
     */
    public void setDhcpForManagedConfig(boolean dhcpForManagedConfig) {
        this.dhcpForManagedConfig = dhcpForManagedConfig;
    }

    /**
     * @return the dhcpForOtherConfig
     */
    public boolean isDhcpForOtherConfig() {
        return dhcpForOtherConfig;
    }

    /**
     * @param dhcpForOtherConfig the dhcpForOtherConfig to set
     */
    public void setDhcpForOtherConfig(boolean dhcpForOtherConfig) {
        this.dhcpForOtherConfig = dhcpForOtherConfig;
    }

    /**
     * @return the enableRA
     */
    public boolean isEnableRA() {
        return enableRA;
    }

    /**
     * @param enableRA the enableRA to set
     */
    public void setEnableRA(boolean enableRA) {
        this.enableRA = enableRA;
    }

    /**
     * @return the dadAttempts
     */
    public Integer getDadAttempts() {
        return dadAttempts;
    }

    /**
     * @param dadAttempts the dadAttempts to set
     */
    public void setDadAttempts(Integer dadAttempts) {
        this.dadAttempts = dadAttempts;
    }

    /**
     * @return the linkLocalAddress
     */
    public HAIPv6Address getLinkLocalAddress() {
        return linkLocalAddress;
    }

    /**
     * @param linkLocalAddress the linkLocalAddress to set
     */
    public void setLinkLocalAddress(HAIPv6Address linkLocalAddress) {
        this.linkLocalAddress = linkLocalAddress;
    }

    /**
     * @return the ipAddresses
     */
    public List<HAIPv6Address> getIpAddresses() {
        return ipAddresses;
    }

    /**
     * @param ipAddresses the ipAddresses to set
     */
    public void setIpAddresses(List<HAIPv6Address> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    /**
     * Adds ip address to the existing list of addresses
     * 
     * @param address
     *            of the interface.
     */
    public void addIpv6Address(HAIPv6Address address) {
        // The list stays null until the first address is added, so getIpAddresses can still return
        // null.
        if (ipAddresses == null) {
            ipAddresses = new ArrayList<HAIPv6Address>();
        }
        // Duplicates and null entries are appended as given, with no check.
        ipAddresses.add(address);
    }

    
    /**
     * @return the prefixes
     */
    public List<IPv6Prefix> getPrefixes() {
        return prefixes;
    }

    /**
     * @param prefixes the prefixes to set
     */
    public void setPrefixes(List<IPv6Prefix> prefixes) {
        this.prefixes = prefixes;
    }

    /**
     * @param prefix
     *            Add a prefix to interface.
     */
    public void addPrefix(IPv6Prefix prefix) {
        // The list stays null until the first prefix is added, so getPrefixes can still return
        // null.
        if (prefixes == null) {
            prefixes = new ArrayList<IPv6Prefix>();
        }
        prefixes.add(prefix);
    }
}
