/*
 * Jackson serializer that writes a hostname change as the SSP Hostname document. It builds one
 * SmSystem entry holding the name, converts it to a tree with sspObjectMapper, merges it over the
 * current sys/system tree read through DeviceHostnameService at that service's merge level, and
 * writes the merged tree.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.ssp.models.Hostname;
import com.cisco.ngfw.onbox.ssp.models.SmSystem;
import com.cisco.ngfw.onbox.ssp.service.DeviceHostnameService;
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
public class DeviceHostnameSerializer extends NGFWJsonSerializer<DeviceHostname> {
	
	@Autowired
	DeviceHostnameService hostnameService;

	@Override
	public void serialize(DeviceHostname value, JsonGenerator gen, SerializerProvider serializers) 
			throws IOException, JsonProcessingException {}
		
	@Override
	public void serializeWithType(DeviceHostname value, JsonGenerator gen, SerializerProvider serializers,
			TypeSerializer typeSer) throws IOException {

		JsonNode originalJson = hostnameService.getJsonNodeFromChassis();
		Hostname hostname = new Hostname();
		hostname.setSmSystem(new ArrayList<SmSystem>(1));
		hostname.getSmSystem().add(new SmSystem());
		// A null hostname is sent as an empty string, so the name field is always present in the
		// update tree.
		hostname.getSmSystem().get(0).setName(value.getHostname() == null ? "" : value.getHostname());
		JsonNode updatingJson = sspObjectMapper.convertValue(hostname, JsonNode.class);
		// The merge keeps whatever the chassis tree holds beyond the name, at the depth the
		// service sets.
		JsonNode mergedJson = mergeTrees(originalJson, updatingJson, hostnameService.getSSPConfigMergeLevel());
		gen.writeObject(mergedJson);
		
	}	

}
