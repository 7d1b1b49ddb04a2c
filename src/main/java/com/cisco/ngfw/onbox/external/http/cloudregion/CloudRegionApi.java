package com.cisco.ngfw.onbox.external.http.cloudregion;

import com.cisco.ngfw.onbox.models.CloudRegion;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The corresponding REST API for cloud regions.
 */
public interface CloudRegionApi {
    /**
     * Fetches cloud regions from backend.
     *
     * @return the cloud regions
     */
    @GET("/providers/sse/api/v1/regions")
    Call<CloudRegion[]> fetchCloudRegions();
}
