/*
 * Replaces the parent's scheduled sync with a run that only writes a log line, ten minutes after
 * the previous run ends, so no repository, cache or licensing-agent call is made through syncd
 * here.
 */
package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * A mock sync daemon that only logs when it is called.
 *
 */

public class SmartLicensingSyncDaemonMock extends SmartLicensingSyncDaemon{
  private static final Logger LOGGER = LoggerFactory.getLogger(SmartLicensingSyncDaemonMock.class);
  private static Map<String, LicenseType> reverseEntitlementMap = new HashMap<>();

  @Override
  @Scheduled(fixedDelay = 60 * 10 * 1000) // 10 minutes
  public synchronized void syncd() {
    LOGGER.info("Syncd called.");
  }
}
