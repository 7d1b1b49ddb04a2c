/*
 * Stands in for the metrics client whenever the "server-mode" Spring profile is inactive, and
 * makes no remote call. Each method logs one info line, then returns an empty list or null, so
 * callers must cope with empty data.
 */
package com.cisco.ngfw.onbox.ext.hpm;

import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The negated profile keeps this bean mutually exclusive with RestHpmClient, which is registered
 * only under "server-mode".
 */
@Profile("!server-mode")
@Component
public class HpmClientMock implements HpmClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(HpmClientMock.class);

  @Override
  public List<DeviceMetricData> getAllMetrics() {
    logApiIsNotAvailable();
    return Collections.emptyList();
  }

  @Override
  public DeviceMetricData getMetric(String uuid) {
    logApiIsNotAvailable();
    // Null is permitted because the interface marks getMetric as @Nullable.
    return null;
  }

  @Override
  public List<DeviceMetricNode> getSchema() {
    logApiIsNotAvailable();
    return Collections.emptyList();
  }

  private static void logApiIsNotAvailable() {
    LOGGER.info("HpmClient is called during upgrade, returning empty data since the API is not available during upgrade.");
  }
}
