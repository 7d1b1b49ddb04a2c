/*
 * Retrofit declarations for the chassis call-home HTTP proxy setting. Each method issues the same
 * GET and decodes the response into a different type.
 */
package com.cisco.ngfw.onbox.ssp.repos;

import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.ssp.models.HTTPProxySvc;
import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.GET;

public interface HttpProxyRepo {
    @GET("/platform/api/sys/call-home/httpproxy")
    Call<HTTPProxy> getObject();

    @GET("/platform/api/sys/call-home/httpproxy")
    Call<HTTPProxySvc> getSSPObjectFromChassis();

    /**
     * The raw JSON tree lets callers read or edit fields that neither typed model maps.
     */
    @GET("/platform/api/sys/call-home/httpproxy")
    Call<JsonNode> getJsonNodeFromChassis();
}
