/*
 * Generic Retrofit calls against the platform API root, both returning the raw response body as a
 * string: a PUT that sends an SSPJson body and a GET that selects objects by dn.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.ssp.models.SSPJson;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface APIRepo {

	@PUT("/platform/api")
	public Call<String> replaceObjects(@Body SSPJson json);

	@GET("/platform/api")
	public Call<String> getSSPObjectJsonFromChassis(@Query("dn") List<String> dns);

}
