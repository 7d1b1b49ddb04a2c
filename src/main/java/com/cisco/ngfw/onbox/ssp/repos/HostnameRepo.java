/*
 * Retrofit interface for the chassis sys/system resource, which holds the hostname. It is read as
 * the app DeviceHostname model, the SSP Hostname model, or a JsonNode.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.ssp.models.Hostname;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface HostnameRepo {

	@GET("/platform/api/sys/system")	
	public Call<DeviceHostname> getObject();

	@GET("/platform/api/sys/system")	
	public Call<Hostname> getSSPObjectFromChassis();
	
	@GET("/platform/api/sys/system")	
	public Call<JsonNode> getJsonNodeFromChassis();
}
