/*
 * Declares the Retrofit endpoint interfaces, one per health metric category. Each one issues a GET
 * with no parameters and deserializes the body into a DeviceMetricContainer, returning a Call that
 * has not yet been executed.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricContainer;

import retrofit2.Call;
import retrofit2.http.GET;

class HpmRepositories {
    interface MemoryUsageRepository {
        /**
         * The segment after /hm/ mirrors the matching service key in HpmClient. The leading slash
         * makes Retrofit resolve the path against the host root, which drops any path in the base
         * URL.
         */
        @GET("/hm/mem")
        Call<DeviceMetricContainer> getMetric();
    }

    interface CpuUsageRepository {
        @GET("/hm/cpu")
        Call<DeviceMetricContainer> getMetric();
    }

    interface SnortUsageRepository {
        @GET("/hm/snort")
        Call<DeviceMetricContainer> getMetric();
    }

    interface CriticalProcessUsageRepository {
        @GET("/hm/critical_process")
        Call<DeviceMetricContainer> getMetric();
    }

    interface DiskStatsUsageRepository {
        @GET("/hm/disk_stats")
        Call<DeviceMetricContainer> getMetric();
    }

    interface DeployConfigUsageRepository {
        @GET("/hm/deployed_configuration")
        Call<DeviceMetricContainer> getMetric();
    }

    interface ConnectionStatsUsageRepository {
        @GET("/hm/conn_stats")
        Call<DeviceMetricContainer> getMetric();
    }

    interface InterfaceUsageRepository {
        @GET("/hm/interface")
        Call<DeviceMetricContainer> getMetric();
    }
}
