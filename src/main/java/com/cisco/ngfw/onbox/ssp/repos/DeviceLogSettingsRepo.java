/*
 * Retrofit interface that reads the platform syslog service resource. The reply is decoded as
 * DeviceLogSettings, as the SSP SSPSyslog model, or as a raw JsonNode. All three calls use the
 * same path.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.ssp.models.SSPSyslog;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface DeviceLogSettingsRepo {

	@GET("/platform/api/sys/service/syslog-svc/platform")	
	public Call<DeviceLogSettings> getObject();

	@GET("/platform/api/sys/service/syslog-svc/platform")	
	public Call<SSPSyslog> getSSPObjectFromChassis();
	
	@GET("/platform/api/sys/service/syslog-svc/platform")	
	public Call<JsonNode> getJsonNodeFromChassis();
}
