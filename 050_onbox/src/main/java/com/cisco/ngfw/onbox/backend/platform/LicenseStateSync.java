/*
 * Turns license entitlement callbacks into device capability changes through the platform Perl
 * API. The constructor registers this object with the entitlement state manager; after that, each
 * successful LICENSE request enables a capability and each successful LICENSE release disables
 * one. Callbacks for other entitlement types are ignored. Both paths go through
 * validateAndExecute, which maps the license type to a capability name. It also reads the stored
 * smart agent status to decide the enabled flag passed along.
 */
package com.cisco.ngfw.onbox.backend.platform;

import com.cisco.ngfw.onbox.backend.adapters.EntitlementInfo;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.EntitlementStateListener;
import com.cisco.ngfw.onbox.backend.services.EntitlementStateManager;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the licensing capabilities on the device in sync with
 * requested and released license entitlements.
 */
@Component
public class LicenseStateSync implements EntitlementStateListener {
  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

  private final ManagementEntityRepository managementEntityRepository;
  private final LicenseCapabilitiesManager capabilitiesManager;
  /**
   * Only these four license types reach the Perl API, and the value is the capability name sent to
   * it. URLFILTERING is the one case where the name differs from the enum constant, becoming
   * "URLFilter".
   */
  private final Map<LicenseType, String> capabilities =
      new ImmutableMap.Builder<LicenseType,String>()
          .put(LicenseType.BASE, LicenseType.BASE.name())
          .put(LicenseType.THREAT, LicenseType.THREAT.name())
          .put(LicenseType.MALWARE, LicenseType.MALWARE.name())
          .put(LicenseType.URLFILTERING, "URLFilter")
          .build();

  @Autowired
  public LicenseStateSync(ManagementEntityRepository managementEntityRepository,
                          EntitlementStateManager entitlementStateManager,
                          LicenseCapabilitiesManager capabilitiesManager) {
    this.managementEntityRepository = managementEntityRepository;
    this.capabilitiesManager = capabilitiesManager;

    // Registration happens at construction, so callbacks can arrive as soon as the bean exists.
    entitlementStateManager.addListener(0, this);
  }

  @Override
  public void onRequestSuccess(EntitlementStateManager.EntitlementType requestType,
                               EntitlementInfo entitlementInfo) {

    if (requestType == EntitlementStateManager.EntitlementType.LICENSE) {
      validateAndExecute(entitlementInfo.getLicenseType(), capabilitiesManager::enableCapability);
    }
  }

  @Override
  public void onReleaseSuccess(EntitlementStateManager.EntitlementType requestType,
                               EntitlementInfo entitlementInfo) {

    if (requestType == EntitlementStateManager.EntitlementType.LICENSE) {
      validateAndExecute(entitlementInfo.getLicenseType(), capabilitiesManager::disableCapability);
    }
  }

  private boolean isDeviceRegistered() {
    SmartAgentStatus agentStatus = Entities.getSingleton(managementEntityRepository,
                                                         SmartAgentStatus.class);

    // A missing SmartAgentStatus counts as unregistered rather than failing.
    return agentStatus != null
        && RegistrationStatus.REGISTERED.equals(agentStatus.getRegistrationStatus());
  }

  private void validateAndExecute(LicenseType licenseType,
                                  BiFunction<String,Boolean,Boolean> capabilityHandler) {
    if (capabilities.containsKey(licenseType)) {
      // The registration state is sent as the second argument. For example, releasing THREAT on a
      // registered device calls disableCapability("THREAT", true). The boolean returned by the
      // handler is not checked, so a failed Perl call shows up only in
      // LicenseCapabilitiesManager's error log.
      capabilityHandler.apply(capabilities.get(licenseType), isDeviceRegistered());

    } else {
      // Ignore licenses that are irrelevant to the platform apis.
      LOGGER.info("Need not call the perl api for license type: " + licenseType.name());
    }
  }
}
