/*
 * Retrofit interface for the web UI certificate. One GET selects the trust point, the keyring and
 * the HTTPS service dns, and decodes the reply as WebUICertificate, HttpsSvc or a JsonNode.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.ssp.models.HttpsSvc;
import com.cisco.ngfw.onbox.ssp.models.SSPJson;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface WebUICertificateRepo {

	@GET("/platform/api?dn=sys/pki/tp/FDM&dn=sys/pki/keyring/FDM&dn=sys/service/https-svc")	
	public Call<WebUICertificate> getObject();
	

	@GET("/platform/api?dn=sys/pki/tp/FDM&dn=sys/pki/keyring/FDM&dn=sys/service/https-svc")	
	public Call<HttpsSvc> getSSPObjectFromChassis();

	@GET("/platform/api?dn=sys/pki/tp/FDM&dn=sys/pki/keyring/FDM&dn=sys/service/https-svc")
	public Call<JsonNode> getJsonNodeFromChassis();
	
	/**
	 * PUT replaces objects already on the chassis with the SSPJson body.
	 */
	@PUT("/platform/api")
	public Call<WebUICertificate> replaceObjects(@Body SSPJson json);

	/**
	 * Same body type and path as replaceObjects, but sent as a POST, which the method name marks
	 * as the bootstrap (create) path.
	 */
	@POST("/platform/api")
	public Call<WebUICertificate> bootstrapObjects(@Body SSPJson json);

}
