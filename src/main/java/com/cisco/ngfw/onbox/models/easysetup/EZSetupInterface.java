package com.cisco.ngfw.onbox.models.easysetup;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.IPv4Address;
import com.cisco.ngfw.onbox.models.IPv6Address;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Entity that captures interface configuration in easy setup path
 */
@ApiViewerIgnore
public class EZSetupInterface extends CompositeEntity
{
    /** interface name */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String interfaceName;

    /** IPv4 address of this interface */
    private IPv4Address ipv4;

    /** IPv4 address of this interface's gateway */
    private IPv4Address ipv4Gateway;

    /** IPv6 address of this interface */
    private IPv6Address ipv6;

    /** IPv6 address of this interface's gateway */
    private IPv6Address ipv6Gateway;

    /** DNSServer list  */
    @NotNull
    private NetworkObjectGroup dnsServer;


    /** hostname */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String hostName;

    /**
     * @return the interfaceName
     */
    public String getInterfaceName()
    {
        // The value is required by NotNull, and a semicolon or HTML fails validation.
        return interfaceName;
    }

    /**
     * @param interfaceName the interfaceName to set
     */
    public void setInterfaceName(String interfaceName)
    {
        this.interfaceName = interfaceName;
    }

    /**
     * @return the ipv4
     */
    public IPv4Address getIpv4()
    {
        // Unlike dnsServer, the address may be null because this field has no NotNull.
        return ipv4;
    }

    /**
     * @param ipv4 the ipv4 to set
     */
    public void setIpv4(IPv4Address ipv4)
    {
        this.ipv4 = ipv4;
    }

    /**
     * @return the ipv4Gateway
     */
    public IPv4Address getIpv4Gateway()
    {
        // May be null; this class applies no IP checks, unlike OutsideNetwork.
        return ipv4Gateway;
    }

    /**
     * @param ipv4Gateway the ipv4Gateway to set
     */
    public void setIpv4Gateway(IPv4Address ipv4Gateway)
    {
        this.ipv4Gateway = ipv4Gateway;
    }

    /**
     * @return the ipv6
     */
    public IPv6Address getIpv6()
    {
        // May be null, as with the IPv4 address.
        return ipv6;
    }

    /**
     * @param ipv6 the ipv6 to set
     */
    public void setIpv6(IPv6Address ipv6)
    {
        this.ipv6 = ipv6;
    }

    /**
     * @return the ipv6Gateway
     */
    public IPv6Address getIpv6Gateway()
    {
        // May be null; nothing here ties it to the presence of ipv6.
        return ipv6Gateway;
    }

    /**
     * @param ipv6Gateway the ipv6Gateway to set
     */
    public void setIpv6Gateway(IPv6Address ipv6Gateway)
    {
        this.ipv6Gateway = ipv6Gateway;
    }

    /**
     * @return the hostName
     */
    public String getHostName()
    {
        // Required by NotNull, with no length cap in this class, unlike OutsideNetwork's 64.
        return hostName;
    }

    /**
     * @param hostName the hostName to set
     */
    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    /**
     * @return the dnsServer
     */
    public NetworkObjectGroup getDnsServer()
    {
        // Must be non-null, though the NotNull does not require the group to contain any member.
        return dnsServer;
    }

    /**
     * @param dnsServer the dnsServer to set
     */
    public void setDnsServer(NetworkObjectGroup dnsServer)
    {
        this.dnsServer = dnsServer;
    }
   
}
