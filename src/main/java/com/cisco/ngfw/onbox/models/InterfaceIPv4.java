/*
 * Nested model of an interface's IPv4 settings. It holds the address type (STATIC by default),
 * whether DHCP should supply a default route, the DHCP route metric and an HA-capable address.
 * Helpers report the type, report whether an address is present, and compare only the DHCP-related
 * settings of two instances.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.IP;

import java.util.Objects;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;

public class InterfaceIPv4 extends NestedEntity {
    
    public static final IPv4Type IPV4TYPE_DEFAULT = IPv4Type.STATIC;

    private IPv4Type ipType;
    private boolean defaultRouteUsingDHCP;
    private Integer dhcpRouteMetric;

    @Valid
    @IP(allowMulticast=false, allowRD=false, allowLoopback=false)
    private HAIPv4Address ipAddress;

    public InterfaceIPv4() {
        super();
        this.ipType = IPV4TYPE_DEFAULT;
        // A null metric means it was never set, which is kept distinct from 0 in isDHCPEquals.
        this.dhcpRouteMetric = null;
    }

    public IPv4Type getIpType() {
        return ipType;
    }

    public void setIpType(IPv4Type ipType) {
        this.ipType = ipType;
    }

    public boolean getDefaultRouteUsingDHCP() {
        return defaultRouteUsingDHCP;
    }

    public void setDefaultRouteUsingDHCP(boolean defaultRouteUsingDHCP) {
        this.defaultRouteUsingDHCP = defaultRouteUsingDHCP;
    }

    /**
     * @return the dhcpRouteMetric
     */
    public Integer getDhcpRouteMetric() {
        return dhcpRouteMetric;
    }

    /**
     * @param dhcpRouteMetric the dhcpRouteMetric to set
     */
    public void setDhcpRouteMetric(Integer dhcpRouteMetric) {
        this.dhcpRouteMetric = dhcpRouteMetric;
    }

    public HAIPv4Address getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(HAIPv4Address ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Creates the address object only when none exists. Otherwise it changes the existing object
     * in place, so every holder of that reference sees the new ip and netmask.
     */
    public void setIpAddress( String ip, String netmask) {
        if( this.ipAddress == null) {
            this.ipAddress = new HAIPv4Address();
        }
        this.ipAddress.setIpAddress(ip);
        this.ipAddress.setNetmask(netmask);
    }

    /**
     * Only the ip string is checked: a null address, or an ip that is null, empty or whitespace,
     * counts as no address, whatever the netmask.
     */
    public boolean isAddressNull() {
        return ( (this.ipAddress == null) ||
                 (StringUtils.isBlank(ipAddress.getIpAddress())));
    }

    public boolean isDHCP() {
        return this.ipType == IPv4Type.DHCP;
    }

    public boolean ipv4TypeIsPPPOE() {
      return this.ipType == IPv4Type.PPPOE;
    }

    /**
     * Compares the default-route flag, the metric (null equals only null) and whether both sides
     * are DHCP. Address and non-DHCP type are ignored, so a STATIC and a PPPOE instance with equal
     * flag and metric compare true.
     */
    public boolean isDHCPEquals(Object obj) {
        if (obj == null || !(obj instanceof InterfaceIPv4)) {
            return false;
        }
        InterfaceIPv4 input = (InterfaceIPv4) obj;
        // A metric present on one side only always makes the result false.
        if(getDhcpRouteMetric() == null && input.getDhcpRouteMetric() != null ){
            return false;
        }
        if(getDhcpRouteMetric() != null && input.getDhcpRouteMetric() == null ){
            return false;
        }
        if (this.defaultRouteUsingDHCP == input.defaultRouteUsingDHCP &&
          Objects.equals(this.getDhcpRouteMetric(), input.getDhcpRouteMetric()) &&
          this.isDHCP() == input.isDHCP()) {
            return true;
        }
        return false;
    }
}
