/*
 * Keeps the virtual performance tier capability in step with smart agent and evaluation license
 * lifecycle events. The constructor subscribes to both managers. Each callback works out a tier:
 * registration and connection updates take it from the event's connection, while other events read
 * the stored SmartAgentConnection singleton. A null tier becomes LEGACY_LICENSING_CAPABILITY. The
 * resulting capability is enabled or disabled through LicenseCapabilitiesManager, always with
 * enabled set to true, and only on virtual platforms.
 */
package com.cisco.ngfw.onbox.backend.platform;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentDelegate;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentLifecycleListener;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManagerLifecycleListener;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.PlatformUtils;
import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.function.BiFunction;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Manages actual enable/disable of the performance tier capability for virtual platforms.
 */
public class DefaultPerformanceTierManager implements
    PerformanceTierManager,
    SmartAgentLifecycleListener,
    EvalLicenseManagerLifecycleListener {

  private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
  private final ManagementEntityRepository managementEntityRepository;
  private final PlatformUtils platformUtils;
  private final LicenseCapabilitiesManager capabilitiesManager;

  @Autowired
  public DefaultPerformanceTierManager(ManagementEntityRepository managementEntityRepository,
      SmartAgentManager smartAgentManager,
      EvalLicenseManager evalLicenseManager,
      PlatformUtils platformUtils,
      LicenseCapabilitiesManager capabilitiesManager) {

    this.managementEntityRepository = managementEntityRepository;
    this.platformUtils = platformUtils;
    this.capabilitiesManager = capabilitiesManager;

    smartAgentManager.addListener(4, this);
    evalLicenseManager.addListener(0, this);
  }

  @Override
  public void onRegistrationSuccess(SmartAgentConnection connection,
      SmartAgentDelegate delegate) {

    LOGGER.info("onRegistrationSuccess called. Tier:" + connection.getPerformanceTier());
    updateTier(connection.getPerformanceTier());
  }

  @Override
  public void onDeregistrationSuccess(SmartAgentDelegate delegate) {
    // A new ServiceParam is used as the repository parameter here. If no connection is stored,
    // getPerformanceTier throws NullPointerException before any capability is touched.
    String tier = getPerformanceTier(new ServiceParam());

    LOGGER.info("onDeregistrationSuccess called. Tier:" + tier);
    disableTier(tier);
  }

  @Override
  public void onDeregistrationFail(SmartAgentDelegate delegate, String failureReason) {
    String tier = getPerformanceTier(new ServiceParam());

    LOGGER.info("onDeregistrationFail called. Tier:" + tier);
    disableTier(tier);
  }

  @Override
  public void onStartEvalMode(ServiceParam serviceParam) {
    String tier = getPerformanceTier(serviceParam);

    LOGGER.info("onStartEvalMode called. Tier:" + tier);
    enableTier(tier);
  }

  @Override
  public void onStopEvalMode(ServiceParam serviceParam) {
    String tier = getPerformanceTier(serviceParam);

    LOGGER.info("onStopEvalMode called. Tier:" + tier);
    disableTier(tier);
  }

  @Override
  public void onEvalExpire(ServiceParam serviceParam) {
    String tier = getPerformanceTier(serviceParam);

    LOGGER.info("onEvalExpire called. Tier:" + tier);
    disableTier(tier);
  }

  @Override
  public void onConnectionUpdate(SmartAgentConnection connection) {
    LOGGER.info("onConnectionUpdate called. Tier:" + connection.getPerformanceTier());
    updateTier(connection.getPerformanceTier());
  }

  @Override
  public void onDisable(SmartAgentConnection smartAgentConnection, boolean forceClear) {
    LOGGER.info("onDisable called. Tier: {}", smartAgentConnection.getPerformanceTier());
    // Only universal PLR connections release their tier on disable; other connection types leave
    // the capability as it is.
    if (smartAgentConnection.getConnectionType() == ConnectionType.UNIVERSAL_PLR) {
      disableTier(smartAgentConnection.getPerformanceTier());
    }
  }

  /**
   * Package-private so the mock subclass can replace it. The enabled flag is fixed at true. On a
   * physical platform, the handler is never called and only a warning is logged.
   */
  void validateAndExecute(String performanceTier,
                             BiFunction<String,Boolean,Boolean> capabilityHandler) {
    // can only be triggered for virtual platforms
    if (platformUtils.isVirtualPlatform()) {
      capabilityHandler.apply(performanceTier, true);

    } else {
      LOGGER.warn("Update performance tier state called on non virtual platform.");
    }
  }

  private void enableTier(String tier) {
    validateAndExecute(getCapability(tier), capabilitiesManager::enableCapability);
  }

  private void disableTier(String tier) {
    validateAndExecute(getCapability(tier), capabilitiesManager::disableCapability);
  }

  /**
   * Compares the tier of the currently stored connection with the incoming one. With no stored
   * connection, the new tier is only enabled. With stored tier A and new tier B, A is disabled and
   * then B is enabled. Equal tiers, including both null, cause no Perl calls.
   */
  private void updateTier(String newTier) {
    SmartAgentConnection connection = getConnection(RepositoryParam.internal());

    if (connection == null) {
      LOGGER.info("updateTier called. No previous tier, new tier: " + newTier);
      enableTier(newTier);

    } else {
      String previousTier = connection.getPerformanceTier();
      LOGGER.info("updateTier called. Previous tier:" + previousTier + ", new tier: " + newTier);

      // Disabling comes first, so the old capability is released before the new one is requested.
      // A stored null tier is disabled as "FTDv".
      if (ObjectUtils.notEqual(previousTier, newTier)) {
        disableTier(previousTier);
        enableTier(newTier);
      }
    }
  }

  private String getPerformanceTier(RepositoryParam<?> repositoryParam) {
    SmartAgentConnection connection = getConnection(repositoryParam);

    Preconditions.checkNotNull(connection, "Expecting non-null connection");
    return connection.getPerformanceTier();
  }

  private SmartAgentConnection getConnection(RepositoryParam<?> repositoryParam) {
    return Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class,
      repositoryParam);
  }

  /**
   * A null tier maps to "FTDv", so the capability string passed on is never null.
   */
  private String getCapability(String tier) {
    return Optional.ofNullable(tier).orElse(LEGACY_LICENSING_CAPABILITY);
  }
}
