/*
 * Jackson serializer that writes DNS settings as a DNSSvc document merged onto the chassis's
 * current DNS config. serializeWithType fetches the current tree through DeviceDNSSettingsService.
 * It builds a single CommDns entry from the server group's search domain and servers, converts it
 * with sspObjectMapper, merges it over the fetched tree at the service's merge level, and writes
 * the result.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.devicesettings.DNSServer;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.ssp.models.CommDns;
import com.cisco.ngfw.onbox.ssp.models.CommDnsProvider;
import com.cisco.ngfw.onbox.ssp.models.DNSSvc;
import com.cisco.ngfw.onbox.ssp.service.DeviceDNSSettingsService;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceDNSSettingsSerializer extends NGFWJsonSerializer<DeviceDNSSettings> {
	
	@Autowired
	DeviceDNSSettingsService dnsService;

	@Override
	public void serialize(DeviceDNSSettings value, JsonGenerator gen, SerializerProvider serializers) 
			throws IOException, JsonProcessingException {}
		
	@Override
	public void serializeWithType(DeviceDNSSettings value, JsonGenerator gen, SerializerProvider serializers,
			TypeSerializer typeSer) throws IOException {

		JsonNode originalJson = dnsService.getJsonNodeFromChassis();
		DNSSvc dnsSvc = new DNSSvc();
		dnsSvc.setCommDns(new ArrayList<CommDns>(1));
		dnsSvc.getCommDns().add(new CommDns());
		// Without a server group, the single CommDns entry is sent with no domain and no provider
		// list.
		if (value.getDnsServerGroup() != null) {
			dnsSvc.getCommDns().get(0).setCommDnsProvider(new ArrayList<CommDnsProvider>(value.getDnsServerGroup().getDnsServers().size()));
			// A null search domain is sent as an empty string rather than being left out.
			String searchDomain = value.getDnsServerGroup().getSearchDomain() == null ? "" : value.getDnsServerGroup().getSearchDomain();
			dnsSvc.getCommDns().get(0).setDomain(searchDomain);
			// Orders start at zero and follow list order: servers A, B and C get orders "0", "1"
			// and "2", unlike the 1-based RADIUS provider orders.
			int order = 0;
			for (DNSServer dnsServer : value.getDnsServerGroup().getDnsServers()) {
				CommDnsProvider commDnsProvider = new CommDnsProvider();
				commDnsProvider.setName(dnsServer.getIpAddress());
				commDnsProvider.setOrder(Integer.toString(order++));
				dnsSvc.getCommDns().get(0).getCommDnsProvider().add(commDnsProvider);
			}	
		}
		
		JsonNode updatingJson = sspObjectMapper.convertValue(dnsSvc, JsonNode.class);
		// The merge depth comes from the service, so the service decides how deep the new values
		// replace the chassis tree.
		JsonNode mergedJson = mergeTrees(originalJson, updatingJson, dnsService.getSSPConfigMergeLevel());
		gen.writeObject(mergedJson);
	}
	
}
