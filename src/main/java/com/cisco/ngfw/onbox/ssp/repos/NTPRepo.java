/*
 * Retrofit interface that reads the chassis date-time service resource. The reply is decoded as
 * the app NTP model, the SSP DateTimeSvc model, or a raw JsonNode tree.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.ssp.models.DateTimeSvc;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface NTPRepo {

	@GET("/platform/api/sys/service/datetime-svc")	
	public Call<NTP> getObject();

	@GET("/platform/api/sys/service/datetime-svc")	
	public Call<DateTimeSvc> getSSPObjectFromChassis();
	
	@GET("/platform/api/sys/service/datetime-svc")	
	public Call<JsonNode> getJsonNodeFromChassis();
	
}
