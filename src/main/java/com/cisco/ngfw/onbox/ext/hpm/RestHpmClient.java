/*
 * Serves device metrics in "server-mode" by delegating to every AbstractHpmService bean, which
 * Spring injects as a list and the constructor indexes by each service's key. getAllMetrics
 * concatenates the data of all services. getMetric routes to one service by the id's prefix and
 * scans only that service's data. getSchema converts the full combined list into a node tree.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.ext.hpm.HpmConverters.MetricSchemaConverter;
import com.cisco.ngfw.onbox.ext.hpm.HpmServices.AbstractHpmService;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("server-mode")
@Component
public class RestHpmClient implements HpmClient {

  private final Map<String, AbstractHpmService> serviceMap;
  private final MetricSchemaConverter schemaConverter;

  @Autowired
  public RestHpmClient(List<AbstractHpmService> metricServices) {
    // Collectors.toMap throws IllegalStateException when two services report the same key, so keys
    // must be unique or bean creation fails.
    this.serviceMap = metricServices.stream()
        .collect(Collectors.toMap(AbstractHpmService::key, Function.identity()));
    this.schemaConverter = new MetricSchemaConverter();
  }

  @Override
  public List<DeviceMetricData> getAllMetrics() {
    List<DeviceMetricData> result = new ArrayList<>();
    // The map's iteration order is unspecified, so services may not appear in any stable order in
    // the result.
    for (AbstractHpmService service : serviceMap.values()) {
      result.addAll(service.getMetricData());
    }
    return result;
  }

  @Override
  public DeviceMetricData getMetric(String uuid) {
    final String serviceKey = getRootMetric(uuid);
    // For example, "CPU.usage" routes to service key "cpu", then matches the metric whose uuid
    // equals "CPU.usage" ignoring case. An unknown prefix gives an empty list and therefore null.
    return getDeviceMetricDataList(serviceKey).stream()
        .filter(metric -> uuid.equalsIgnoreCase(metric.getUuid()))
        .findFirst()
        .orElse(null);
  }

  @Override
  public List<DeviceMetricNode> getSchema() {
    final List<DeviceMetricData> deviceMetricDataList = getAllMetrics();
    return schemaConverter.convert(deviceMetricDataList);
  }

  private List<DeviceMetricData> getDeviceMetricDataList(String serviceKey) {
    final AbstractHpmService service = serviceMap.get(serviceKey);
    return Optional.ofNullable(service)
        .map(AbstractHpmService::getMetricData)
        .orElse(Collections.emptyList());
  }

  private static String getRootMetric(String metricId) {
    // The prefix is the text before the first dot, lowercased. With no dot the whole id is used,
    // so "MEM" becomes "mem".
    return metricId.split("\\.")[0].toLowerCase();
  }
}
