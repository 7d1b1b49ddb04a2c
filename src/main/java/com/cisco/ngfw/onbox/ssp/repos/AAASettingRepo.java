/*
 * Retrofit interface for the chassis RADIUS authentication settings. The three GET calls read the
 * same sys/radius resource and differ only in how the reply is decoded: as the app AAASetting
 * model, as the SSP AAARadiusEp model, or as an untyped Jackson tree. The PUT sends an SSPJson
 * body to the API root.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.ssp.models.AAARadiusEp;
import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;

public interface AAASettingRepo {

	@GET("/platform/api/sys/radius")	
	public Call<AAASetting> getObject();

	@GET("/platform/api/sys/radius")	
	public Call<AAARadiusEp> getSSPObjectFromChassis();
	
	@GET("/platform/api/sys/radius")	
	public Call<JsonNode> getJsonNodeFromChassis();
	
	@PUT("/platform/api")
	public Call<AAASetting> replaceObjects(@Body SSPJson json);

}
