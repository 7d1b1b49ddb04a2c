/*
 * Serves device health metrics by spreading requests over eight category services, each stored
 * under a short key. Once Spring has injected the base URL, buildServicesMap creates one service
 * per key. getAllMetrics joins the data from every service. getMetric sends a single id to one
 * service, chosen by the id's first dot-separated segment. getSchema passes the full metric list
 * through MetricSchemaConverter to get a flat list of tree nodes.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricContainer;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;
import com.cisco.ngfw.onbox.retrofit.RetrofitProvider;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HpmClient {

    /**
     * These keys also act as routing prefixes. getMetric lowercases the part of a metric id before
     * its first dot and looks that up in the map, so each key must equal the prefix used by its
     * metrics.
     */
    private static final String MEMORY_SERVICE_KEY = "mem";
    private static final String CPU_SERVICE_KEY = "cpu";
    private static final String SNORT_SERVICE_KEY = "snort";
    private static final String CRITICAL_PROCESS_SERVICE_KEY = "critical_process";
    private static final String DISK_STATS_SERVICE_KEY = "disk_stats";
    private static final String DEPLOYED_CONFIGURATION_SERVICE_KEY = "deployed_configuration";
    private static final String CONN_STATS_SERVICE_KEY = "conn_stats";
    private static final String INTERFACE_SERVICE_KEY = "interface";

    @Value("${deviceHealth.url}")
    private String baseUrl;
    /**
     * Null until buildServicesMap runs. After that it is immutable and iterates in insertion
     * order.
     */
    private Map<String, HpmServices.AbstractHpmService> serviceMap;
    private HpmConverters.MetricSchemaConverter schemaConverter = new HpmConverters.MetricSchemaConverter();
    private RetrofitProvider retrofitProvider;

    @Autowired
    public HpmClient(RetrofitProvider retrofitProvider) {
        this.retrofitProvider = retrofitProvider;
    }

    /**
     * Runs after field injection, so baseUrl is already set. Services built in the constructor
     * would receive a null URL.
     */
    @PostConstruct
    private void buildServicesMap() {
        this.serviceMap = ImmutableMap.<String, HpmServices.AbstractHpmService>builder()
                .put(MEMORY_SERVICE_KEY, new HpmServices.MemoryUsageService(baseUrl, retrofitProvider))
                .put(CPU_SERVICE_KEY, new HpmServices.CpuUsageService(baseUrl, retrofitProvider))
                .put(SNORT_SERVICE_KEY, new HpmServices.SnortUsageService(baseUrl, retrofitProvider))
                .put(CRITICAL_PROCESS_SERVICE_KEY, new HpmServices.CriticalProcessUsageService(baseUrl, retrofitProvider))
                .put(DISK_STATS_SERVICE_KEY, new HpmServices.DiskStatsUsageService(baseUrl, retrofitProvider))
                .put(DEPLOYED_CONFIGURATION_SERVICE_KEY, new HpmServices.DeployConfigUsageService(baseUrl, retrofitProvider))
                .put(CONN_STATS_SERVICE_KEY, new HpmServices.ConnectionStatsUsageService(baseUrl, retrofitProvider))
                .put(INTERFACE_SERVICE_KEY, new HpmServices.InterfaceUsageService(baseUrl, retrofitProvider))
                .build();
    }

    public List<DeviceMetricData> getAllMetrics() {
        List<DeviceMetricData> result = new ArrayList<>();
        // Results follow the map's insertion order, memory first and interface last. addAll throws
        // NullPointerException if any service returns a null data list.
        serviceMap.values().forEach(service -> result.addAll(service.getMetric().getData()));
        return result;
    }

    public DeviceMetricData getMetric(String uuid) {
        // For example, "CPU.Load.avg" routes to the "cpu" service. An id with no dot is used
        // whole, and a null id throws.
        String serviceKey = getRootMetric(uuid);
        // Only the routed service's data is searched, and uuids are compared case-insensitively.
        // An unknown prefix or no matching uuid returns null.
        return getDeviceMetricDataList(serviceKey).
                stream().
                filter(metric -> uuid.equalsIgnoreCase(metric.getUuid())).
                findFirst().
                orElse(null);
    }

    public List<DeviceMetricNode> getSchema() {
        List<DeviceMetricData> deviceMetricDataList = getAllMetrics();
        return schemaConverter.convert(deviceMetricDataList);
    }

    private List<DeviceMetricData> getDeviceMetricDataList(String serviceKey) {
        // A missing key, a null container and a null data list each collapse to an empty list.
        return Optional.ofNullable(serviceMap.get(serviceKey)).
                map(HpmServices.AbstractHpmService::getMetric).
                map(DeviceMetricContainer::getData).
                orElse(Collections.emptyList());
    }

    private String getRootMetric(String metricId) {
        // The split argument is a regex, so the dot is escaped. Lowercasing lets mixed-case ids
        // match the lowercase keys.
        return metricId.split("\\.")[0].toLowerCase();
    }
}
