/*
 * Registers the production beans of the service layer with Spring: each @Bean method builds one
 * object, mostly through its no-argument constructor, and Spring hands it to every injection point
 * that asks for the method's declared return type. The whole class takes effect only when the
 * "production" profile is active. A few methods also depend on a platform profile, so the physical
 * interface bootstrap and the deploy generator come from one class on ssp platforms and from
 * another on default or mio ones. The two beans with constructor arguments get them from the
 * context by type. Scheduling and class-based (subclass) proxies are switched on here for the
 * whole context, so advised beans can still be injected by their concrete class.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.handlers.InitialProvisionHandler;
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
import com.cisco.ngfw.onbox.deploy.controllers.NormalDeploymentController;
import com.cisco.ngfw.onbox.deploy.factories.DefaultDeploymentTaskFactory;
import com.cisco.ngfw.onbox.deploy.factories.DeploymentTaskFactory;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.deployment.AfterSuccessfulDeployCleaner;
import com.cisco.ngfw.onbox.external.data.AbstractPhysicalInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.BridgeGroupInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.DHCPServerBootstrap;
import com.cisco.ngfw.onbox.external.data.DataInterfaceManagementAccessBootstrap;
import com.cisco.ngfw.onbox.external.data.DefaultPhysicalInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.PhysicalInterfaceBootstrap;
import com.cisco.ngfw.onbox.external.data.PhysicalInterfaceBootstrapOnSSPPlatform;
import com.cisco.ngfw.onbox.external.data.TrafficIdentityBootstrap;
import com.cisco.ngfw.onbox.external.data.WebUICertificateBootstrap;
import com.cisco.ngfw.onbox.external.watcher.CLISyncDefaultPlatformDNSReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncDefaultPlatformHostnameReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncDefaultPlatformIpReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformDNSReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformHostnameReader;
import com.cisco.ngfw.onbox.external.watcher.CLISyncPlatformIpReader;
import com.cisco.ngfw.onbox.external.watcher.service.DirectoryWatchServiceManager;
import com.cisco.ngfw.onbox.memcached.NGFWMemcachedClient;
import com.cisco.ngfw.onbox.memcached.NGFWMemcachedClientImpl;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.ssp.deploy.ASADeployGenerator;
import com.cisco.ngfw.onbox.ssp.deploy.DeployGenerator;
import com.cisco.ngfw.onbox.ssp.deploy.SSPDeployGenerator;
import com.cisco.ngfw.onbox.utils.SSLCipherUtils;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The production sibling of {@link ServiceDevConfiguration}: the same beans, each the real class
 * in place of the dev profile's mock (the SRU update service is the scanned component).
 */
@Configuration
@EnableScheduling
@Profile("production")
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class ServiceProductionConfiguration {

    /**
     * Declared with the interface as its return type, so anything asking for NGFWMemcachedClient
     * receives this implementation. With no name given, the bean is named after the method,
     * getNGFWMemcachedClient.
     */
    @Bean
    public NGFWMemcachedClient getNGFWMemcachedClient() {
        return new NGFWMemcachedClientImpl();
    }

    /**
     * Spring calls start() once the runner is built and stop() when the context closes, so the
     * runner's lifecycle follows the application's.
     */
    @Bean(initMethod = "start", destroyMethod = "stop")
    public DeploymentRunner getDeploymentRunner() {
        return new DeploymentRunner();
    }

    /**
     * The deployment gets its tasks through the DeploymentTaskFactory interface; in production
     * that interface is served by the default factory.
     */
    @Bean
    public DeploymentTaskFactory deploymentTaskFactory() {
        return new DefaultDeploymentTaskFactory();
    }

    @Bean
    public DirectoryWatchServiceManager getDirectoryWatchServiceManager() {
        return new DirectoryWatchServiceManager();
    }

    /**
     * The interface, DHCP, traffic identity and bridge group bootstraps are registered on every
     * platform; of the bootstraps, only the AbstractPhysicalInterfaceBootstrap below depends on a
     * platform profile.
     */
    @Bean
    public PhysicalInterfaceBootstrap getPhysicalInterfaceBootstrap() {
        return new PhysicalInterfaceBootstrap();
    }

    @Bean
    public DHCPServerBootstrap getDHCPServerBootstrap() {
        return new DHCPServerBootstrap();
    }

    @Bean
    public TrafficIdentityBootstrap getTrafficIdentityBootstrap() {
        return new TrafficIdentityBootstrap();
    }

    @Bean
    public BridgeGroupInterfaceBootstrap getBridgeGroupInterfaceBootstrap() {
        return new BridgeGroupInterfaceBootstrap();
    }

    /**
     * Registered only under the default or mio platform profile; on ssp the next method supplies
     * AbstractPhysicalInterfaceBootstrap instead. With none of the three platform profiles active,
     * neither is registered, and any required injection of that type fails at startup.
     */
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

    /**
     * This method and the next both register the bean name deployGenerator, and the active
     * platform profile decides which one exists. A lookup by that name or by DeployGenerator
     * therefore gets the ASA generator on default and mio platforms and the SSP generator on ssp.
     */
    @Bean(name = "deployGenerator")
    @Profile({"default-platform", "mio-platform"})
    public DeployGenerator getASADeployGenerator() {
        return new ASADeployGenerator();
    }

    @Bean(name = "deployGenerator")
    @Profile("ssp-platform")
    public DeployGenerator getSSPDeployGenerator() {
        return new SSPDeployGenerator();
    }

    /**
     * The IP, DNS and hostname readers carry no platform profile, so every platform gets the
     * default implementation behind each reader interface.
     */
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
        return new CLISyncDefaultPlatformHostnameReader();
    }

    @Bean
    public DataInterfaceManagementAccessBootstrap getDataInterfaceManagementAccessBootstrap() {
        return new DataInterfaceManagementAccessBootstrap();
    }

    /**
     * Spring resolves the five arguments from the context by type, and the handler receives them
     * through its constructor.
     */
    @Bean
    public InitialProvisionHandler getInitialProvisionHandler(final ConfigurationEntityService configurationEntityService,
                                                              final ManagementEntityService managementEntityService,
                                                              final EasySetupStatusRepository easySetupStatusRepository,
                                                              final EULARepository eulaRepository,
                                                              final EZSetupService ezSetupService) {
        return new InitialProvisionHandler(configurationEntityService, managementEntityService,
                easySetupStatusRepository, eulaRepository, ezSetupService);
    }

    /**
     * Named explicitly, so lookups by name must use WebUICertificateBootstrap rather than the
     * method name webUICertificateBootstrap.
     */
    @Bean(name = "WebUICertificateBootstrap")
    public WebUICertificateBootstrap webUICertificateBootstrap() {
        return new WebUICertificateBootstrap();
    }

    /**
     * The controller's nine collaborators come in through its constructor. For
     * afterSuccessfulDeployCleaners, Spring collects every AfterSuccessfulDeployCleaner bean in
     * the context into the list, so adding a new cleaner bean is enough to include it.
     */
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
        return new NormalDeploymentController(deploymentValidator, policyRuleIdManager,
                configurationEntityRepository, managementEntityRepository, afterSuccessfulDeployCleaners,
                perlSyncer, eventBus, deploymentConfigurator, deploymentDbBackupRestoreService);
    }

    @Bean
    public LinaDbTablePopulator getLinaDbTablePopulator() {
        return new LinaDbTablePopulator();
    }

    @Bean
    public DeploymentUtils getDeploymentUtils() {
        return new DeploymentUtils();
    }

    /**
     * Spring calls initialize() after construction and before any other bean receives the utility,
     * so whatever initialize() prepares is already in place on first use. The bean is named
     * SSLCipherUtils rather than after the method.
     */
    @Bean(name = "SSLCipherUtils", initMethod = "initialize")
    public SSLCipherUtils getSSLCipherUtils() {
        return new SSLCipherUtils();
    }
}
