package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DNSServerGroup;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.CommDns;
import com.cisco.ngfw.onbox.ssp.models.CommDnsProvider;
import com.cisco.ngfw.onbox.ssp.models.DNSSvc;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deserializer that map SSP DNSSvc model to DeviceDNSSettings model.
 */
@Component
public class DeviceDNSSettingsDeserializer extends JsonDeserializer<DeviceDNSSettings> {

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public DeviceDNSSettings deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return null;
    }

    @Override
    public DeviceDNSSettings deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
        // object mapper is passed in json parser (just current object stream)
        DNSSvc dnsSvc = sspObjectMapper.readValue(p, DNSSvc.class);

        if(dnsSvc.getCommDns() == null || dnsSvc.getCommDns().size() == 0) {
            // Status 0 is passed since the failure is in the payload, not an HTTP status code.
            throw new SSPCommunicationException("Missing commDns in response", 0);
        }
        //Only the first commDns in the mass GET response is used
        //There is a possible existence and priority of multiple DNS Servers even though there is only one CommDns object
        CommDns commDns = dnsSvc.getCommDns().get(0);
        List<CommDnsProvider> commDnsProviderList = commDns.getCommDnsProvider() != null ? commDns.getCommDnsProvider() : new ArrayList<>();

        DeviceDNSSettings deviceDnsSettingsEntity = new DeviceDNSSettings();

        DNSServerGroup dnsServerGroup = new DNSServerGroup();
        //If there is more than one DNS Server, they should be ordered from lesser to greater value of the CommDnsProvider["order"]
        List<DNSServer> dnsServerList = new ArrayList<>(commDnsProviderList.size());
        //Sorting ensures that IP Addresses will be added in the order of priority, starting with the lowest order value
        commDnsProviderList = sortDnsProviderList(commDnsProviderList);

        for (CommDnsProvider nextDnsProvider : commDnsProviderList) {
            DNSServer dnsServer = new DNSServer();
            // The provider name is used as the server IP address without validation.
            dnsServer.setIpAddress(nextDnsProvider.getName());
            dnsServerList.add(dnsServer);
        }
        dnsServerGroup.setDnsServers(dnsServerList);
        dnsServerGroup.setSearchDomain(commDns.getDomain());
        deviceDnsSettingsEntity.setDnsServerGroup(dnsServerGroup);
        return deviceDnsSettingsEntity;

    }

	/**
	 * Take in a list of CommDnsProvider objects and return them in lowest to highest
	 * order, relying on the user-provided order attribute
	 *
	 * @param dnsProviderList List of CommDnsProvider objects returned by SSP
	 * @return List of CommDnsProvider objects sorted by user-provided order
	 * attribute
	 */
	private List<CommDnsProvider> sortDnsProviderList(List<CommDnsProvider> dnsProviderList) {
		// Null passes through unchanged rather than becoming an empty list.
		if (dnsProviderList == null) {
			return null;
		}

		List<CommDnsProvider> sortedDnsList = new ArrayList<>();
		for (CommDnsProvider nextDnsProvider : dnsProviderList) {
			int listIndex = 0;
			while (listIndex < sortedDnsList.size()) {
				// Order is parsed as an integer, so "10" sorts after "2"; a non-numeric order
				// throws NumberFormatException.
				if (Integer.parseInt(nextDnsProvider.getOrder()) < Integer
						.parseInt(sortedDnsList.get(listIndex).getOrder())) {
					// Insertion before the first strictly greater order keeps equal orders in
					// input order, e.g. orders 2,1,2 become 1,2,2 with the two 2s in their
					// original order.
					sortedDnsList.add(listIndex, nextDnsProvider);
					break;
				}
				listIndex++;
			}
			// Reaching the end without inserting means this provider has the largest order so far,
			// so it is appended.
			if (listIndex == sortedDnsList.size()) {
				sortedDnsList.add(listIndex, nextDnsProvider);
			}
		}
		return sortedDnsList;
	}
}
