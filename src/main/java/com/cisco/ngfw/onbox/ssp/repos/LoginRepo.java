/*
 * Retrofit login call that sends the credentials as USERNAME and PASSWORD request headers and
 * decodes the reply as an SSPToken.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.ssp.models.SSPToken;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface LoginRepo {

	@POST("/platform/api/login")
	public Call<SSPToken> login(@Header("USERNAME") String username, @Header("PASSWORD") String password);

}
