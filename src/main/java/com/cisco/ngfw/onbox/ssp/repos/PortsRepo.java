/*
 * Retrofit interface that reads the chassis ports subtree with a fixed dn=ports query. The reply
 * is decoded as an OnboxInterfaceWrapper, as Ports, or as a JsonNode.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.ssp.models.OnboxInterfaceWrapper;
import com.cisco.ngfw.onbox.ssp.models.Ports;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PortsRepo {

	@GET("/platform/api?dn=ports")
	public Call<OnboxInterfaceWrapper> getObject();
	
	@GET("/platform/api?dn=ports")
	public Call<Ports> getSSPObjectFromChassis();
	
	@GET("/platform/api?dn=ports")
	public  Call<JsonNode> getJsonNodeFromChassis();
	
}
