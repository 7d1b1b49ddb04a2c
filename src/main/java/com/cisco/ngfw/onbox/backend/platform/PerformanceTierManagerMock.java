/*
 * Keeps all of the default manager's behaviour except the final capability update. The inherited
 * constructor still subscribes to the smart agent and eval managers. Callbacks still log and read
 * the stored connection, so a missing connection can still throw.
 */
package com.cisco.ngfw.onbox.backend.platform;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mock implementation of PerformanceTierManager. It doesn't update performance tier
 * capabilities.
 */
public class PerformanceTierManagerMock extends DefaultPerformanceTierManager {

  @Autowired
  public PerformanceTierManagerMock(ManagementEntityRepository managementEntityRepository,
                                    SmartAgentManager smartAgentManager,
                                    EvalLicenseManager evalLicenseManager,
                                    PlatformUtils platformUtils,
                                    LicenseCapabilitiesManager capabilitiesManager) {

    super(managementEntityRepository,
      smartAgentManager,
      evalLicenseManager,
      platformUtils,
      capabilitiesManager);
  }

  /**
   * An empty body means neither the handler nor the virtual-platform check runs, so no Perl
   * process is started for any event.
   */
  @Override
  void validateAndExecute(String performanceTier,
                          BiFunction<String, Boolean, Boolean> capabilityHandler) {
    // capabilities are not updated in mock mode
  }
}
