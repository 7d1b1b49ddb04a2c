/*
 * Retrofit interface for chassis user objects. The reads select one object through a dn query
 * parameter taken from the caller, and the PUT sends an SSPJson body to the API root.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface UserRepo {

	
	/**
	 * The argument is sent verbatim as the dn value, so it must be a chassis dn even though the
	 * parameter is named uuid.
	 */
	@GET("/platform/api/")	
	public Call<User> getObject(@Query("dn") String uuid);

	@GET("/platform/api/")	
	public Call<JsonNode> getJsonNodeFromChassis(@Query("dn") String uuid);
	
	@PUT("/platform/api")
	public Call<User> replaceObjects(@Body SSPJson json);
	
}
