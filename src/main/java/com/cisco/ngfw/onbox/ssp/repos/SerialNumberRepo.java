/*
 * Retrofit interface that reads the chassis sys/chassis resource. It is decoded as SerialNumber,
 * SSPChassis or a JsonNode; the typed SSP call here is named getSSPChassisObject.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.SerialNumber;
import com.cisco.ngfw.onbox.ssp.models.SSPChassis;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface SerialNumberRepo {

	@GET("/platform/api/sys/chassis")	
	public Call<SerialNumber> getObject();

	@GET("/platform/api/sys/chassis")	
	public Call<SSPChassis> getSSPChassisObject();
	
	@GET("/platform/api/sys/chassis")	
	public Call<JsonNode> getJsonNodeFromChassis();
}
