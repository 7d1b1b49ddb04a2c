/*
 * Builds the Spring beans used when the "dev" or "cloudmgr" profile is active, putting mock or
 * no-op implementations in place of the memcached client, directory watching, interface and DHCP
 * bootstrap data, SRU updates, provisioning, deployment control and SSL cipher handling. A few
 * beans are real classes, such as the deployment runner, the multi-device deploy type exporter and
 * the IP and DNS CLI sync readers. A second platform profile ("default-platform", "mio-platform"
 * or "ssp-platform") then picks one of two variants for the physical interface bootstrap and the
 * deploy generator. The class also switches on scheduling and class-based AOP proxies for the
 * whole context.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.handlers.InitialProvisionHandler;
import com.cisco.ngfw.onbox.backend.handlers.InitialProvisionMockHandler;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.pjb.PerlSyncer;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EULARepository;
import com.cisco.ngfw.onbox.backend.repositories.EasySetupStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.util.PolicyRuleIdManager;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.EZSetupService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.validators.deploy.NormalDeploymentValidator;
import com.cisco.ngfw.onbox.deploy.DeploymentDbBackupRestoreService;
import com.cisco.ngfw.onbox.deploy.DeploymentRunner;
import com.cisco.ngfw.onbox.deploy.LinaDbTablePopulator;
import com.cisco.ngfw.onbox.deploy.LinaDbTablePopulatorMock;
import com.cisco.ngfw.onbox.deploy.MultiDeviceDeployTypeExporter;
import com.cisco.ngfw.onbox.deploy.controllers.NormalDeploymentController;
import com.cisco.ngfw.onbox.deploy.controllers.NormalDeploymentControllerMock;
import com.cisco.ngfw.onbox.deploy.factories.DeploymentTaskFactory;
import com.cisco.ngfw.onbox.deploy.factories.DeploymentTaskFactoryMock;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deploy.tasks.UserRequestTask;
import com.cisco.ngfw.onbox.deploy.tasks.UserRequestTaskMock;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtilsMock;
import com.cisco.ngfw.onbox.deployment.AfterSuccessfulDeployCleaner;
import com.cisco.ngfw.onbox.external.data.AbstractPhysicalInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.BridgeGroupInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.BridgeGroupInterfaceMockData;
import com.cisco.ngfw.onbox.external.data.DHCPServerBootstrap;
import com.cisco.ngfw.onbox.external.data.DHCPServerMockBootstrap;
import com.cisco.ngfw.onbox.external.data.DataInterfaceManagementAccessBootstrap;
import com.cisco.ngfw.onbox.external.data.DataInterfaceManagementAccessMockBootstrap;
import com.cisco.ngfw.onbox.external.data.DefaultPhysicalInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.PhysicalInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.PhysicalInterfaceBootstrapOnSSPPlatform;
import com.cisco.ngfw.onbox.external.data.PhysicalInterfaceMockData;
import com.cisco.ngfw.onbox.external.data.PhysicalInterfaceMockDataSSPPlatform;
import com.cisco.ngfw.onbox.external.data.TrafficIdentityBootstrap;
import com.cisco.ngfw.onbox.external.data.TrafficIdentityMockData;
import com.cisco.ngfw.onbox.external.data.WebUICertificateBootstrap;
import com.cisco.ngfw.onbox.external.data.WebUICertificateBootstrapMock;
import com.cisco.ngfw.onbox.external.watcher.CLISyncDefaultPlatformDNSReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncDefaultPlatformIpReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncMockHostnameReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformDNSReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformHostnameReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformIpReader;
import com.cisco.ngfw.onbox.external.watcher.service.DirectoryWatchServiceManager;
import com.cisco.ngfw.onbox.external.watcher.service.DirectoryWatchServiceManagerMock;
import com.cisco.ngfw.onbox.memcached.MockNGFWMemcachedClient;
import com.cisco.ngfw.onbox.memcached.NGFWMemcachedClient;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.sru.service.SRUDBUpdateService;
import com.cisco.ngfw.onbox.sru.service.models.SRUUnpackerData;
import com.cisco.ngfw.onbox.sru.service.models.SRUUpdateType;
import com.cisco.ngfw.onbox.ssp.deploy.ASADeployGenerator;
import com.cisco.ngfw.onbox.ssp.deploy.DeployGenerator;
import com.cisco.ngfw.onbox.ssp.deploy.SSPDeployGenerator;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;
import com.cisco.ngfw.onbox.utils.SSLCipherUtilsMock;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * proxyTargetClass = true makes Spring build subclass proxies instead of interface proxies, so
 * advised beans can still be injected by their concrete class.
 */
@Configuration
@EnableScheduling
@Profile({"dev", "cloudmgr"})
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class ServiceDevConfiguration {

    // Code that needs NGFWMemcachedClient gets this mock, so no memcached server is contacted
    // under these profiles.
    @Bean
    public NGFWMemcachedClient getNGFWMemcachedClient() {
        return new MockNGFWMemcachedClient();
    }

    // The container calls start once the runner is created and stop when the context closes, so
    // the runner's lifecycle follows the application context.
    @Bean(initMethod = "start", destroyMethod = "stop")
    public DeploymentRunner getDeploymentRunner() {
        return new DeploymentRunner();
    }

    @Bean
    public DeploymentTaskFactory deploymentTaskFactory() {
        return new DeploymentTaskFactoryMock();
    }

    @Bean
    public DirectoryWatchServiceManager getDirectoryWatchServiceManager() {
        return new DirectoryWatchServiceManagerMock();
    }

    // @Primary makes this mock data win whenever more than one PhysicalInterfaceBootstrap
    // candidate fits an injection point, so injection stays unambiguous.
    @Primary
    @Bean
    public PhysicalInterfaceBootstrap getPhysicalInterfaceBootstrap() {
        return new PhysicalInterfaceMockData();
    }

    // Registered under its concrete SSP mock type, so code that asks for
    // PhysicalInterfaceMockDataSSPPlatform gets this bean.
    @Bean
    public PhysicalInterfaceMockDataSSPPlatform getPhysicalInterfaceBootstrapMockDataSSPPlatform() {
        return new PhysicalInterfaceMockDataSSPPlatform();
    }

    @Bean
    public DHCPServerBootstrap getDHCPServerBootstrap() {
        return new DHCPServerMockBootstrap();
    }

    @Bean
    public TrafficIdentityBootstrap getTrafficIdentityBootstrap() {
        return new TrafficIdentityMockData();
    }

    @Bean
    public BridgeGroupInterfaceBootstrap getBridgeGroupInterfaceBootstrap() {
        return new BridgeGroupInterfaceMockData();
    }


    // Active only with "default-platform" or "mio-platform"; together with the "ssp-platform"
    // method below it, exactly one AbstractPhysicalInterfaceBootstrap exists when exactly one
    // platform profile is on. With none on there is no bean, and with SSP and another platform on
    // there are two.
    @Bean
    @Profile({"default-platform", "mio-platform"})
    public AbstractPhysicalInterfaceBootstrap getDefaultPhysicalInterfaceBootstrap() {
        return new DefaultPhysicalInterfaceBootstrap();
    }

    @Bean
    @Profile("ssp-platform")
    public AbstractPhysicalInterfaceBootstrap getPhysicalInterfaceBootstrapOnSSPPlatform() {
        return new PhysicalInterfaceBootstrapOnSSPPlatform();
    }

    @Bean
    public MultiDeviceDeployTypeExporter getMultiDeviceDeployTypeExporter() {
        return new MultiDeviceDeployTypeExporter();
    }

    // Both generator methods share the bean name "deployGenerator" and are split by platform
    // profile; this one gives the ASA generator to the default and mio platforms.
    @Bean(name = "deployGenerator")
    @Profile({"default-platform", "mio-platform"})
    public DeployGenerator getDummyDeployGenerator() {
        return new ASADeployGenerator();
    }

    @Bean(name = "deployGenerator")
    @Profile("ssp-platform")
    public DeployGenerator getSSPDeployGenerator() {
        return new SSPDeployGenerator();
    }

    // The IP and DNS readers use their default real classes, while the hostname reader below is a
    // mock.
    @Bean
    public CLISyncPlatformIpReader getCLISyncDefaultPlatformIpReader() {
        return new CLISyncDefaultPlatformIpReader();
    }

    @Bean
    public CLISyncPlatformDNSReader getCLISyncDefaultPlatformDNSReader() {
        return new CLISyncDefaultPlatformDNSReader();
    }

    @Bean
    public CLISyncPlatformHostnameReader getCLISyncDefaultPlatformHostnameReader() {
        return new CLISyncMockHostnameReader();
    }

    @Bean
    public DataInterfaceManagementAccessBootstrap getDataInterfaceManagementAccessBootstrap() {
        return new DataInterfaceManagementAccessMockBootstrap();
    }

    // The SRU service does nothing here: update and deleteOldPackages ignore their arguments,
    // isSnortUpdated and isPackageTooOld always return false, and both package lookups return
    // null. Callers must therefore handle a null File.
    @Bean
    public SRUDBUpdateService getSRUDBUpdateService() {
        return new SRUDBUpdateService() {
            @Override
            public void update(SRUUpdateType updateType, File sruWorkingTgzForHASRUUpdate) {
                // dummy
            }

            @Override
            public boolean isSnortUpdated() {
                return false;
            }

            @Override
            public File findNewestSRUPackage(String currentSRUVersion, SRUUnpackerData sruUnpackerData, SRUUpdateType updateType) {
                return null;
            }

            @Override
            public File findSRUPackage(String packageName) {
                return null;
            }

            @Override
            public boolean isPackageTooOld(String currentSRUVersion, String packageName) {
                return false;
            }

            @Override
            public void deleteOldPackages(String workingTgzFileForUpdate) {
                //nothing to do
            }
        };
    }

    // Spring supplies each parameter from the context; the mock handler receives the same services
    // and repositories the real handler would use.
    @Bean
    public InitialProvisionHandler getInitialProvisionHandler(final ConfigurationEntityService configurationEntityService,
                                                              final ManagementEntityService managementEntityService,
                                                              final EasySetupStatusRepository easySetupStatusRepository,
                                                              final EULARepository eulaRepository,
                                                              final EZSetupService ezSetupService) {
        return new InitialProvisionMockHandler(configurationEntityService, managementEntityService,
                easySetupStatusRepository, eulaRepository, ezSetupService);
    }
    
    // The explicit name "WebUICertificateBootstrap" registers the mock under that bean name
    // instead of the method name.
    @Bean(name = "WebUICertificateBootstrap")
    public WebUICertificateBootstrap webUICertificateBootstrap() {
        return new WebUICertificateBootstrapMock();
    }

    // The List parameter collects every AfterSuccessfulDeployCleaner bean in the context. All
    // dependencies are passed unchanged to the mock controller in the same order.
    @Bean
    public NormalDeploymentController getNormalDeploymentController(final NormalDeploymentValidator deploymentValidator,
                                                                    final PolicyRuleIdManager policyRuleIdManager,
                                                                    final ConfigurationEntityRepository configurationEntityRepository,
                                                                    final ManagementEntityRepository managementEntityRepository,
                                                                    final List<AfterSuccessfulDeployCleaner> afterSuccessfulDeployCleaners,
                                                                    final PerlSyncer perlSyncer,
                                                                    final NGFWEventBus eventBus,
                                                                    final NextDeploymentConfigurator deploymentConfigurator,
                                                                    final DeploymentDbBackupRestoreService deploymentDbBackupRestoreService) {
        return new NormalDeploymentControllerMock(deploymentValidator, policyRuleIdManager,
                configurationEntityRepository, managementEntityRepository, afterSuccessfulDeployCleaners,
                perlSyncer, eventBus, deploymentConfigurator, deploymentDbBackupRestoreService);
    }

    // @Primary makes this mock the one injected wherever a single UserRequestTask is expected and
    // other UserRequestTask beans also exist.
    @Primary
    @Bean
    public UserRequestTask getSnortExportTask(@Autowired PJBCommunicator pjbCommunicator, @Autowired NextDeploymentConfigurator deploymentConfigurator) {
        return new UserRequestTaskMock(pjbCommunicator, deploymentConfigurator);
    }

    // Mock table populator for these profiles.
    @Bean
    public LinaDbTablePopulator getLinaDbTablePopulator() { return new LinaDbTablePopulatorMock(); }

    // Mock deployment utilities for these profiles.
    @Bean
    public DeploymentUtils getDeploymentUtils() { return new DeploymentUtilsMock(); }

    // Registered under the name "SSLCipherUtils"; the container calls initialize on the mock right
    // after creating it and before other beans use it.
    @Bean(name = "SSLCipherUtils", initMethod = "initialize")
    public SSLCipherUtils getSSLCipherUtils() {
        return new SSLCipherUtilsMock();
    }
}
