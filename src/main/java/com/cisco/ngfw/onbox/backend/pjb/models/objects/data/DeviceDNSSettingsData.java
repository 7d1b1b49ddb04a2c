/*
 * Holds up to three DNS server addresses and a list of search domains, built either from a
 * device's DNS settings or from plain arrays. Arrays are copied on the way in and on the way out,
 * so callers never hold the stored arrays.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;

import java.util.Arrays;

public class DeviceDNSSettingsData extends ObjectData {

    private String[] ipAddresses;
    private String[] searchDomains;
    /**
     * As an instance field it is set before any constructor body runs, so it is 3 whenever the
     * constructors use it.
     */
    private int DNS_SERVERS_LIMIT = 3;

    /**
     * With no server group, both arrays stay null and only the uuid is set. Otherwise the
     * addresses come from the group's servers in order, cut to the first three, and searchDomains
     * holds the group's single search domain.
     */
    @JsonCreator
    public DeviceDNSSettingsData(DeviceDNSSettings deviceDNSSettings) {
        if (deviceDNSSettings.getDnsServerGroup() != null) {
           deviceDNSSettings.getDnsServerGroup().getDnsServers();
            int i = 0;
            ipAddresses = Iterables.toArray(getIPAddresses(deviceDNSSettings.getDnsServerGroup()), String.class);
            ipAddresses = getLimitedIPAdresses(ipAddresses, DNS_SERVERS_LIMIT);//Limit DNS servers to 3
            searchDomains = new String[1];
            searchDomains[0] = deviceDNSSettings.getDnsServerGroup().getSearchDomain();
        }
        this.setUuid(deviceDNSSettings.getUuid());
    }

    /**
     * Iterables.transform returns a lazy view; the caller's Iterables.toArray reads it once into a
     * new array.
     */
    private Iterable<String> getIPAddresses(DNSServerGroup serverGroup) {
        return Iterables.transform(serverGroup.getDnsServers(), new Function<DNSServer, String>() {
            @Override
            public String apply(DNSServer input) {
                return input.getIpAddress();
            }
        });
    }
    
    /**
     * The inputs are cloned before the limit is applied, so five given addresses keep only the
     * first three and the caller's array is untouched; a null input stays null.
     */
    public DeviceDNSSettingsData(String[] dnsServersArray, String[] searchDomainsArray) {
        this.ipAddresses = dnsServersArray != null ? dnsServersArray.clone() : null;
        this.ipAddresses = getLimitedIPAdresses(ipAddresses, DNS_SERVERS_LIMIT);//Limit DNS servers to 3
        this.searchDomains = searchDomainsArray != null ? searchDomainsArray.clone() : null;
    }

	public String[] getIpAddresses() {

		if(this.ipAddresses != null) {
			String[] result = this.ipAddresses.clone();
			return result;
		}
		else return null;

	}

    /**
     * Copies the input and, unlike the constructors, applies no three-entry limit.
     */
    public void setIpAddresses(String[] ipAddresses) {
        this.ipAddresses = ipAddresses != null ? ipAddresses.clone() : null;
    }

    public String[] getSearchDomains() {

        if (this.searchDomains != null)
            return this.searchDomains.clone();
        else return null;
    }

    public void setSearchDomains(String[] searchDomains) {
        this.searchDomains = searchDomains != null ? searchDomains.clone() : null;
    }

    /**
     * Returns a new array of the first limit entries when the input is longer, otherwise the same
     * array, null included; length 4 with limit 3 keeps entries 0 to 2.
     */
    private String[] getLimitedIPAdresses(String[] ipAddresses, Integer limit){
        return (ipAddresses != null && ipAddresses.length > limit) ? Arrays.copyOfRange(ipAddresses, 0, limit) : ipAddresses;
    }
}
