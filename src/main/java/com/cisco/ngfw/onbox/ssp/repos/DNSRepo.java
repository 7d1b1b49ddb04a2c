/*
 * Retrofit interface that reads the chassis DNS service resource. The same GET is decoded three
 * ways: as the app DNS settings model, as the SSP DNSSvc model, or as a Jackson tree.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;
import com.cisco.ngfw.onbox.ssp.models.DNSSvc;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface DNSRepo {
	
	@GET("/platform/api/sys/service/dns-svc")
	public Call<DeviceDNSSettings> getObject();

	@GET("/platform/api/sys/service/dns-svc")
	public Call<DNSSvc> getSSPObjectFromChassis();

	@GET("/platform/api/sys/service/dns-svc")
	public Call<JsonNode> getJsonNodeFromChassis();
	
}
