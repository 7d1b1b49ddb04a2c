/*
 * Runs a test variant of the licensing sync ten minutes after each previous run ends, inside a
 * transaction, whereas the parent's run must not be in one. When a connection exists and no
 * registration job is in progress, a registered connection gets the parent's license conflict and
 * compliance update. It then refreshes the status row's sync, authorization and registration
 * fields from the agent, renews authorization and requests the BASE entitlement. Any other
 * connection type falls through to the parent's evaluation day count.
 */
package com.cisco.ngfw.onbox.backend.daemons;

import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Daemon to sync the local license information with the one in the cloud at a regular interval.
 *
 */
public class SmartLicensingSyncDaemonTestMock extends SmartLicensingSyncDaemon {
  private static final Logger LOGGER = LoggerFactory.getLogger(SmartLicensingSyncDaemon.class);
  private static Map<String, LicenseType> reverseEntitlementMap = new HashMap<>();

  @Override
  @Transactional
  @Scheduled(fixedDelay = 60 * 10 * 1000) // 10 minutes
  public synchronized void syncd() {
    LOGGER.info("Calling SyncDaemon to update licensing stats");

    SmartAgentConnection connection = smartAgentConnectionRepository.getConnection();
    // Proceeds only when the parent's check finds no in-progress registration job history.
    if (connection != null && super.checkLicensingJobPresent()) {
      LOGGER.debug("Calling SyncDaemon to update licensing registration stats");
      if (connection.getConnectionType().equals(ConnectionType.REGISTER)) {
        reverseEntitlementMap = smartAgentManager.getReverseEntitlementMap();
        LOGGER.info("SyncDaemon  updating licenses in registered mode");
        updateLicenses();
        // Update timestamps.
        SmartAgentStatus status = smartAgentStatusRepository.getStatus();
        // Without a status row, the renewal and the BASE request are skipped too.
        if (status != null) {
          LOGGER.info(" SyncDaemon updating timestamps");
          status.setSyncTimeStamp(System.currentTimeMillis());
          status.setAuthorizationStatus(smartAgentManager.getCurrentAuthorizationStatus());
          status.setAuthorizationTimeStamp(smartAgentManager.getAuthorizedTimestamp());
          status.setRegistrationStatus(smartAgentManager.getCurrentRegistrationStatus());
          // The status is saved before renewal, so it records the authorization state from before
          // this renew call.
          smartAgentStatusRepository.update(SmartAgentStatus.class, status, param);
          // Renew the authorization.
          smartAgentManager.renewAuth();
          LOGGER.info("Syncd requesting entitlement for the BASE license");
          smartAgentManager.requestEntitlement(LicenseType.BASE);
        }
      } else {
        LOGGER.info("SyncDaemon updating details in eval mode");
        updateEvalRemainingDays();
      }
    }
  }
}
