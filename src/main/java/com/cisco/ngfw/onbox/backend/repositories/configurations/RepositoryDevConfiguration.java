/*
 * Registers repository, utility and manager beans for the "dev" and "cloudmgr" profiles. Most
 * declared types are bound to subclasses named Mock, MockData or MockImpl.
 * EncryptionKeyRepository, UpgradeActionUtils, HAStatusRepository and the four HA messaging
 * repositories use the same classes as the production configuration. The HA messaging beans here
 * get no init or destroy methods, so none of their start or stop hooks run in these profiles.
 * Callers inject by the declared return types, so switching profiles swaps implementations without
 * changes on the consuming side.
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
import com.cisco.ngfw.onbox.backend.repositories.EULARepository;
import com.cisco.ngfw.onbox.backend.repositories.EULARepositoryMockImpl;
import com.cisco.ngfw.onbox.backend.repositories.EncryptionKeyRepository;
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
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.PhysicalInterfaceDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.PhysicalInterfaceDbEventHandlerMock;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerMockUtils;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeActionUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileMockUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

/**
 * Configuration class for Repository module
 *
 */
@Configuration
@Profile({ "dev", "cloudmgr" })
public class RepositoryDevConfiguration {
    /**
     * repository with mock data for serial number
     *
     * @return
     */
    @Bean
    public SerialNumberRepository getSerialNumberRepository() {
        // No explicit name, so the bean is named "getSerialNumberRepository" after the method,
        // while production names its counterpart "serialNumberRepository"; lookups by name
        // therefore differ between profiles, lookups by type do not.
        return new SerialNumberMockData();
    }

    @Bean
    public UpgradeFileUtils getUpgradeFileUtils() {
        // Declared as UpgradeFileUtils, so anything injecting that type receives the
        // UpgradeFileMockUtils subclass in these profiles.
        return new UpgradeFileMockUtils();
    }

    @Bean
    public UpgradeActionUtils getUpgradeActionUtils() {
        return new UpgradeActionUtils();
    }

    @Bean
    public EncryptionKeyRepository getEncryptionKeyRepository() {
        // Same concrete class as production, so encryption key handling does not change between
        // profiles.
        return new EncryptionKeyRepository();
    }

    @Bean
    public PhysicalInterfaceDbEventHandler getPhysicalInterfaceDbEventHandler() {
        return new PhysicalInterfaceDbEventHandlerMock();
    }

    @Bean
    public InterfaceInfoRepository getInterfaceInfoRepository() {
        return new InterfaceInfoRepositoryMock();
    }

    @Bean
    public FeatureInformationRepository getFeatureInformationRepository() {
        return new FeatureInformationRepositoryMockData();
    }

    // The scope keeps its default singleton lifetime; TARGET_CLASS only makes injection points
    // receive a class-based proxy that forwards each call to the container's bean, which requires
    // a subclassable class.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public EULARepository getEULARepository() {
        return new EULARepositoryMockImpl();
    }

    @Bean
    public CommandRepository getCommandRepository() {
        return new CommandRepositoryMockData();
    }

    /** Mock implementation of the Smart Agent status info repository. */
    @Bean
    public SmartAgentStatusRepository getSmartAgentStatusRepository() {
        return new SmartAgentStatusMockRepository();
    }

    // Named apart from the adapters' SmartAgentManager bean "getSmartAgentManager".
    @Bean(name = "licensingSmartAgentManager")
    public SmartAgentManager getSmartAgentManager() {
        return new SmartAgentManagerImplMock();
    }

    /** implementation class to CloudManagementManagerUtils util class */
    @Bean
    public CloudManagementManagerUtils getCloudManagementManagerUtils() {
        return new CloudManagementManagerMockUtils();
    }

    @Bean
    public URLFilteringManager getURLFilteringManager() {
        return new URLFilteringManagerMock();
    }

    @Bean
    public SnortRepository snortRepository() {
        // Method lacks the "get" prefix, so the bean name is "snortRepository", matching the
        // production configuration.
        return new SnortRepositoryMock();
    }

    @Bean
    public CommandAutoCompleteRepository getCommandAutoCompleteRepository() {
        return new CommandAutoCompleteRepositoryMockData();
    }
    
    @Bean
    public HAMessagingClientRepository getHAMessagingClientRepository() {
        // Created with no init or destroy method, so no messaging client is started or stopped
        // here, unlike production server mode.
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

    // Spring calls initialize() after construction and injection, before handing the bean to
    // dependents; name and init hook match production, so HAStatusRepository starts the same way
    // in every profile.
    @Bean(name = "HAStatusRepository", initMethod = "initialize")
    public HAStatusRepository getHAStatusRepository() {
        return new HAStatusRepository();
    }
}
