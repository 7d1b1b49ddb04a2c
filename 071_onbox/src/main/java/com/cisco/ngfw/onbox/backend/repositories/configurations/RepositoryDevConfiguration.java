/*
 * Registers repository, manager and utility beans for the dev and cloudmgr profiles; Spring skips
 * the whole class unless one of those profiles is active. Each bean method simply constructs the
 * class it returns, mostly types whose names end in Mock or MockData. The encryption key
 * repository and the four HA messaging repositories are built from their declared classes. Two
 * beans name an initialize method that Spring calls after construction, and the EULA repository is
 * handed out through a class-based proxy.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.URLFiltering.URLFilteringManager;
import com.cisco.ngfw.onbox.backend.URLFiltering.URLFilteringManagerMock;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManagerImplMock;
import com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepository;
import com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.CommandRepository;
import com.cisco.ngfw.onbox.backend.repositories.CommandRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepository;
import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.EULARepository;
import com.cisco.ngfw.onbox.backend.repositories.EULARepositoryMockImpl;
import com.cisco.ngfw.onbox.backend.repositories.EncryptionKeyRepository;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPI;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPIMockImpl;
import com.cisco.ngfw.onbox.backend.repositories.FeatureInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.FeatureInformationRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepositoryMock;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberMockData;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusMockRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepositoryMock;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepository;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepositoryMockData;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.PhysicalInterfaceDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.PhysicalInterfaceDbEventHandlerMock;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerMockUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.SSLCipherUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.SSLCipherUtilsMock;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileMockUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.SystemHealthPopulator;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.SystemHealthPopulatorMock;
import com.cisco.ngfw.onbox.utils.security.EncryptionKeyMockData;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox")
@Profile({"dev", "cloudmgr"})
public class RepositoryDevConfiguration {

  /** Mock implementation of the Smart Agent status info repository. */
  @Bean
  public SmartAgentStatusRepository getSmartAgentStatusRepository() {
    // The declared return type is the interface, so anything injected by
    // SmartAgentStatusRepository receives this instance while the profile is active; the same
    // holds for every interface-typed method below.
    return new SmartAgentStatusMockRepository();
  }

  /**
   * Provides a mock implementation for accessing system information data.
   *
   * @return The instance of {@link SystemInformationRepository}.
   */
  @Bean
  public SystemInformationRepository getSystemInformationRepository() {
    return new SystemInformationRepositoryMockData();
  }

  /** Mock implementation of the SerialNumber repository. */
  @Bean
  public SerialNumberRepository getSerialNumberRepository() {
    return new SerialNumberMockData();
  }

  /** implementation class for testing */
  @Bean
  public UpgradeFileUtils getUpgradeFileUtils() {
    // Returns UpgradeFileMockUtils wherever UpgradeFileUtils is injected.
    return new UpgradeFileMockUtils();
  }

  @Bean
  public EncryptionKeyRepository getEncryptionKeyRepository() {
    // Built from the declared class itself, not a Mock or MockData variant.
    return new EncryptionKeyRepository();
  }

  @Bean
  public SmartAgentManager getSmartAgentManager() {
    return new SmartAgentManagerImplMock();
  }

  @Bean
  public EncryptionKeyMockData getEncryptionKeyMockData() {
    // Registered under its own type, next to the repository above, so code can inject
    // EncryptionKeyMockData directly.
    return new EncryptionKeyMockData();
  }

  @Bean
  public PhysicalInterfaceDbEventHandler getPhysicalInterfaceDbEventHandler() {
    // Returns the Mock handler class for injection points typed PhysicalInterfaceDbEventHandler.
    return new PhysicalInterfaceDbEventHandlerMock();
  }

  /**
   * TrendingReport repository implementation class.
   *
   * @return The instance of {@link TrendingReportRepository}.
   */
  @Bean
  public TrendingReportRepository getTrendingReportRepository() {
    return new TrendingReportRepositoryMockData();
  }

  /**
   * Returns {@link DiskUsageRepository} object that implements access to the disk usage of the
   * system blocks.
   */
  @Bean
  public DiskUsageRepository getDiskUsageRepository() {
    return new DiskUsageRepositoryMockData();
  }

  @Bean
  public InterfaceInfoRepository getInterfaceInfoRepository() {
    return new InterfaceInfoRepositoryMock();
  }

  @Bean
  public ExternalIntrusionRepositoryAPI externalIntrusionRepositoryAPI() {
    // The bean name comes from the method name, externalIntrusionRepositoryAPI, not a get-prefixed
    // name like most others here; the same holds for snortRepository below.
    return new ExternalIntrusionRepositoryAPIMockImpl();
  }

  @Bean
  public FeatureInformationRepository getFeatureInformationRepository() {
    return new FeatureInformationRepositoryMockData();
  }

  @Bean
  @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
  public EULARepository getEULARepository() {
    return new EULARepositoryMockImpl();
  }

  @Bean
  public CommandRepository getCommandRepository() {
    return new CommandRepositoryMockData();
  }

  @Bean
  public URLFilteringManager getURLFilteringManager() {
    return new URLFilteringManagerMock();
  }

  /** implementation class to CloudManagementManagerUtils util class */
  @Bean
  public CloudManagementManagerUtils getCloudManagementManagerUtils() {
    // Returns CloudManagementManagerMockUtils wherever CloudManagementManagerUtils is injected.
    return new CloudManagementManagerMockUtils();
  }

  /**
   * SnortRepository implementation class
   *
   * @return The instance of SnortRepository
   */
  @Bean
  public SnortRepository snortRepository() {
    return new SnortRepositoryMock();
  }

  /**
   * Provides a CommandAutoCompleteRepository backed by mock data.
   *
   * @return The instance of {@link CommandAutoCompleteRepository}.
   */
  @Bean
  public CommandAutoCompleteRepository getCommandAutoCompleteRepository() {
    // Backed by CommandAutoCompleteRepositoryMockData, registered separately from the
    // CommandRepository bean above.
    return new CommandAutoCompleteRepositoryMockData();
  }

  /**
   * SystemHealthPopulator implementation class
   *
   * @return The instance of {@link SystemHealthPopulator}.
   */
  @Bean(name = "systemHealthPopulator")
  public SystemHealthPopulator getSystemHealthPopulator() {
    return new SystemHealthPopulatorMock();
  }

  @Bean
  public HAMessagingClientRepository getHAMessagingClientRepository() {
    // This and the next three HA repositories are constructed directly, with no profile-specific
    // variant and no init method.
    return new HAMessagingClientRepository();
  }

  @Bean
  public HAMessagingServerRepository getHAMessagingServerRepository() {
    return new HAMessagingServerRepository();
  }

  @Bean
  public HAPublisherRepository getHAPublisherRepository() {
    return new HAPublisherRepository();
  }

  @Bean
  public HASubscriberRepository getHASubscriberRepository() {
    return new HASubscriberRepository();
  }

  // initMethod makes Spring call initialize() once, after construction and injection and before
  // dependents receive the bean. The bean name is "HAStatusRepository", not the method name.
  @Bean(name = "HAStatusRepository", initMethod = "initialize")
  public HAStatusRepository getHAStatusRepository() {
    return new HAStatusRepository();
  }

  // The same init pattern applies here: SSLCipherUtilsMock must expose initialize(), or context
  // startup fails when Spring cannot find the method.
  @Bean(name = "SSLCipherUtils", initMethod = "initialize")
  public SSLCipherUtils getSSLCipherUtils() {
    return new SSLCipherUtilsMock();
  }
}
