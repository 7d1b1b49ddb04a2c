package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Source of device health metrics. Which implementation is active depends on the Spring profile.
 */
public interface HpmClient {

  List<DeviceMetricData> getAllMetrics();

  /**
   * Returns null when no metric matches the given path.
   */
  @Nullable
  DeviceMetricData getMetric(String path);

  /**
   * Gets the tree of available metrics for using in device metrics configuration
   */
  List<DeviceMetricNode> getSchema();
}
