/*
 * Retrofit interface that reads management address settings in one request through a fixed query
 * string. The string names several dns: management IPv4, its IPv6 interface, and the DHCP service.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.ssp.models.SSPManagementIP;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ManagementIPRepo {

	@GET("/platform/api?dn=sys/mgmt-ipv4&dn=sys/mgmt-ipv4/ifConfig-ipv6/if-ipv6&dn=sys/service/dhcp-svc")
	public Call<ManagementIP> getObject();
	
	@GET("/platform/api?dn=sys/mgmt-ipv4&dn=sys/mgmt-ipv4/ifConfig-ipv6/if-ipv6&dn=sys/service/dhcp-svc")
	public Call<SSPManagementIP> getSSPObjectFromChassis();

	/**
	 * Unlike the two calls above, the tree variant selects the switch-A dn and the DHCP service,
	 * not the management IP dns.
	 */
	@GET("/platform/api?dn=sys/switch-A&dn=sys/service/dhcp-svc")
	public Call<JsonNode> getJsonNodeFromChassis();

}
