/*
 * Converts between DNS server groups and plain IP address strings in both directions, returning
 * empty lists for null input.
 */
package com.cisco.ngfw.onbox.backend.models.utils;

import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

public class DNSUtils {

    /**
     * Keeps the servers' order and any repeats. A null group or a null server collection gives an
     * empty, modifiable list.
     */
    public static List<String> getIPAddressList(DNSServerGroup serverGroup) {
        List<String> ipAddressList = new ArrayList<String>();
        if (serverGroup != null && serverGroup.getDnsServers() != null) {
            for (DNSServer dnsServer : serverGroup.getDnsServers()) {
                ipAddressList.add(dnsServer.getIpAddress());
            }
        }
        return ipAddressList;
    }

    public static List<String> getUniqueIPAddressList(DNSServerGroup serverGroup) {
        // ImmutableSet keeps first-seen order while dropping duplicates, so ["a","b","a"] becomes
        // ["a","b"]. The returned list cannot be modified, and a null address makes copyOf throw
        // NullPointerException.
        return ImmutableSet.copyOf(getIPAddressList(serverGroup)).asList();
    }

    /**
     * @param ipAddressList
     *            list of ipAddresses
     * @return list of DNS servers from the given list of ipAddresses
     */
    public static List<DNSServer> createDNSServerList(List<String> ipAddressList) {
        // A null input gives an empty list. Otherwise each address becomes one new DNSServer,
        // duplicates included, in input order.
        List<DNSServer> dnsServerList = new ArrayList<DNSServer>();
        if (ipAddressList != null) {
            for (String ipAddress : ipAddressList) {
                dnsServerList.add(new DNSServer(ipAddress));
            }
        }
        return dnsServerList;
    }

}
