/*
 * Declares Retrofit endpoint interfaces for the health-monitoring HTTP API, twenty in all, one per
 * metric category. Each has a single no-argument GET method returning a Call that yields a
 * DeviceMetricContainer, and no request is sent until the caller executes or enqueues that Call.
 * The outer class is package-private and has no members of its own. These interfaces are therefore
 * reachable only inside this package, where a Retrofit instance must create their implementations.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricContainer;

import retrofit2.Call;
import retrofit2.http.GET;

class HpmRepositories {

  /**
   * Every path starts with a slash, so Retrofit resolves it against the host root and drops any
   * path segment in the base URL. Adding a metric category means adding another interface like
   * this one with its own path.
   */
  interface MemoryUsageRepository {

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

  interface NtpStatsUsageRepository {

    @GET("/hm/ntp_server")
    Call<DeviceMetricContainer> getMetric();
  }

  interface HitCountUsageRepository {

    @GET("/hm/hit_count")
    Call<DeviceMetricContainer> getMetric();
  }

  interface RouteStatsUsageRepository {

    @GET("/hm/route_stats")
    Call<DeviceMetricContainer> getMetric();
  }

  interface AspDropsUsageRepository {

    @GET("/hm/asp_drops")
    Call<DeviceMetricContainer> getMetric();
  }

  interface ChassisStatsUsageRepository {

    @GET("/hm/chassis_stats")
    Call<DeviceMetricContainer> getMetric();
  }

  interface FlowOffloadStatsUsageRepository {

    @GET("/hm/flow_offload_stats")
    Call<DeviceMetricContainer> getMetric();
  }

  interface SseConnectorStatesUsageRepository {

    @GET("/hm/sse_connector_states")
    Call<DeviceMetricContainer> getMetric();
  }

  interface XtlsCountersUsageRepository {

    @GET("/hm/xtls_counters")
    Call<DeviceMetricContainer> getMetric();
  }

  interface AmpConnectionStatesUsageRepository {

    @GET("/hm/amp_connection_states")
    Call<DeviceMetricContainer> getMetric();
  }

  interface AmpThreatGridConnectionStatesUsageRepository {

    @GET("/hm/amp_threat_grid_connection_states")
    Call<DeviceMetricContainer> getMetric();
  }

  interface Snort3PerfStatsUsageRepository {

    @GET("/hm/snort3_perfstats")
    Call<DeviceMetricContainer> getMetric();
  }

  interface VpnUsageRepository {

    @GET("/hm/vpn")
    Call<DeviceMetricContainer> getMetric();
  }
}
