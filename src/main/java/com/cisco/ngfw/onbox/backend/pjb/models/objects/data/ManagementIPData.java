/*
 * Holds the management interface's IP settings: the IPv4 and IPv6 enable flags, modes, addresses,
 * IPv4 mask, IPv6 prefix, gateways, DHCP server options and a route-internally flag. One
 * constructor receives these from Jackson. The other rebuilds them from a flat stored map with no
 * nested "data" map. In both, a true routeInternally replaces gateways with the DATA marker
 * instead of the supplied gateway addresses.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ManagementIPData extends ObjectData {

    /**
     * Marker written into a gateway field instead of an address when traffic is routed internally.
     */
    public static final String DATA = "data";

    /**
     * These fields have package access, so classes in this package can read or change them without
     * the setters.
     */
    boolean enableIpv4;
    boolean enableIpv6;
    String ipv4Mode;
    String ipv4Address;
    String ipv4NetMask;
    String ipv4Gateway;
    String ipv6Mode;
    String ipv6Address;
    int ipv6Prefix;
    String ipv6Gateway;
    boolean dhcpServerEnabled;
    String dhcpServerAddressPool;
    boolean routeInternally;

    @JsonCreator
    public ManagementIPData(@JsonProperty("enableIPv4") boolean enableIpv4,
                            @JsonProperty("enableIPv6") boolean enableIpv6, @JsonProperty("ipv4Mode") String ipv4Mode,
                            @JsonProperty("ipv4Address") String ipv4Address, @JsonProperty("ipv4NetMask") String ipv4NetMask,
                            @JsonProperty("ipv4Gateway") String ipv4Gateway, @JsonProperty("ipv6Mode") String ipv6Mode,
                            @JsonProperty("ipv6Address") String ipv6Address, @JsonProperty("ipv6Prefix") int ipv6Prefix,
                            @JsonProperty("ipv6Gateway") String ipv6Gateway,
                            @JsonProperty("dhcpServerEnabled") boolean dhcpServerEnabled,
                            @JsonProperty("dhcpServerAddressPool") String dhcpServerAddressPool,
                            @JsonProperty("routeInternally") boolean routeInternally) {
        super();
        setEnableIpv4(enableIpv4);
        setEnableIpv6(enableIpv6);
        setIpv4Mode(ipv4Mode);
        setIpv4Address(ipv4Address);
        setIpv4NetMask(ipv4NetMask);
        setIpv6Mode(ipv6Mode);
        setIpv6Address(ipv6Address);
        setIpv6Prefix(ipv6Prefix);
        setdhcpServerEnabled(dhcpServerEnabled);
        setdhcpServerAddressPool(dhcpServerAddressPool);
        setRouteInternally(routeInternally);
        if(routeInternally){
            // isNotBlank also treats whitespace-only addresses as absent, so such a family keeps a
            // null gateway.
            if (StringUtils.isNotBlank(ipv4Address)){
                setIpv4Gateway(DATA);
            }
            if (StringUtils.isNotBlank(ipv6Address)){
                setIpv6Gateway(DATA);
            }
        }
        else
        {
            setIpv6Gateway(ipv6Gateway);
            setIpv4Gateway(ipv4Gateway);
        }
    }

    /**
     * Reads top-level keys directly, unlike the other data classes, which look under "data". A
     * missing key makes toString throw a NullPointerException. The enable flags become true only
     * for the text "true" in any case, and any other text gives false. A non-numeric ipv6Prefix
     * throws a NumberFormatException.
     */
    public ManagementIPData(Map<String, Object> uuid2DataMap) {
        super();
        setUuid(uuid2DataMap.get("uuid").toString());
        setEnableIpv4(Boolean.parseBoolean(uuid2DataMap.get("enableIPv4").toString()));
        setEnableIpv6(Boolean.parseBoolean(uuid2DataMap.get("enableIPv6").toString()));
        setIpv4Mode(uuid2DataMap.get("ipv4Mode").toString());
        setIpv4Address(uuid2DataMap.get("ipv4Address").toString());
        setIpv4NetMask(uuid2DataMap.get("ipv4NetMask").toString());
        setUuid(uuid2DataMap.get("uuid").toString());
        setIpv6Mode(uuid2DataMap.get("ipv6Mode").toString());
        setIpv6Address(uuid2DataMap.get("ipv6Address").toString());
        setIpv6Prefix(Integer.parseInt(uuid2DataMap.get("ipv6Prefix").toString()));
        // The value must be a Boolean object. A String such as "true" throws a ClassCastException,
        // and null throws a NullPointerException on unboxing.
        setRouteInternally((Boolean)uuid2DataMap.get("routeInternally"));
        // Unlike the JSON constructor, this sets both gateways to DATA without checking whether an
        // address is present.
        if(isRouteInternally()){
            setIpv4Gateway(DATA);
            setIpv6Gateway(DATA);
        }
        else{
            setIpv4Gateway(uuid2DataMap.get("ipv4Gateway").toString());
            setIpv6Gateway(uuid2DataMap.get("ipv6Gateway").toString());
        }
    }

    public boolean isEnableIpv4() {
        return enableIpv4;
    }

    public void setEnableIpv4(boolean enableIpv4) {
        this.enableIpv4 = enableIpv4;
    }

    public boolean isEnableIpv6() {
        return enableIpv6;
    }

    public void setEnableIpv6(boolean enableIpv6) {
        this.enableIpv6 = enableIpv6;
    }

    public String getIpv4Mode() {
        return ipv4Mode;
    }

    public void setIpv4Mode(String ipv4Mode) {
        this.ipv4Mode = ipv4Mode;
    }

    public String getIpv4Address() {
        return ipv4Address;
    }

    public void setIpv4Address(String ipv4Address) {
        this.ipv4Address = ipv4Address;
    }

    public String getIpv4NetMask() {
        return ipv4NetMask;
    }

    public void setIpv4NetMask(String ipv4NetMask) {
        this.ipv4NetMask = ipv4NetMask;
    }

    public String getIpv4Gateway() {
        return ipv4Gateway;
    }

    public void setIpv4Gateway(String ipv4Gateway) {
        this.ipv4Gateway = ipv4Gateway;
    }

    public String getIpv6Mode() {
        return ipv6Mode;
    }

    public void setIpv6Mode(String ipv6Mode) {
        this.ipv6Mode = ipv6Mode;
    }

    public String getIpv6Address() {
        return ipv6Address;
    }

    public void setIpv6Address(String ipv6Address) {
        this.ipv6Address = ipv6Address;
    }

    public int getIpv6Prefix() {
        return ipv6Prefix;
    }

    public void setIpv6Prefix(int ipv6Prefix) {
        this.ipv6Prefix = ipv6Prefix;
    }

    public String getIpv6Gateway() {
        return ipv6Gateway;
    }

    public void setIpv6Gateway(String ipv6Gateway) {
        this.ipv6Gateway = ipv6Gateway;
    }

    /**
     * Boxes the primitive field, so it never returns null.
     */
    public Boolean getdhcpServerEnabled() {
        return dhcpServerEnabled;
    }

    /**
     * The Boolean is unboxed into a primitive, so passing null throws a NullPointerException.
     */
    public void setdhcpServerEnabled(Boolean dhcpServerEnabled) {
        this.dhcpServerEnabled = dhcpServerEnabled;
    }

    public String getdhcpServerAddressPool() {
        return dhcpServerAddressPool;
    }

    public void setdhcpServerAddressPool(String dhcpServerAddressPool) {
        this.dhcpServerAddressPool = dhcpServerAddressPool;
    }

    public boolean isRouteInternally() {
        return routeInternally;
    }

    public void setRouteInternally(boolean routeInternally) {
        this.routeInternally = routeInternally;
    }
}
