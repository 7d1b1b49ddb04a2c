/*
 * Supplies the licensing beans for the production profile, using the real LicenseBootstrap,
 * DefaultPerformanceTierManager and LicenseSoftwareIds. The startup listener and the sync daemon
 * are added only when server-mode is also active, and the performance tier manager only with
 * virtual-platform. A production context without those profiles therefore has none of these beans.
 * Aspect proxies are forced to be class-based rather than interface-based.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemon;
import com.cisco.ngfw.onbox.backend.factory.LicenseSoftwareIds;
import com.cisco.ngfw.onbox.backend.platform.DefaultPerformanceTierManager;
import com.cisco.ngfw.onbox.backend.platform.LicenseCapabilitiesManager;
import com.cisco.ngfw.onbox.backend.platform.PerformanceTierManager;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.util.SmartLicensingStartupListener;
import com.cisco.ngfw.onbox.backend.validators.SmartLicenseJobValidator;
import com.cisco.ngfw.onbox.external.data.LicenseBootstrap;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;

/**
 * Smart Licensing Spring Production Configuration.
 */
@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Profile("production")
public class SmartLicensingProdConfigurations {

    @Bean
    public LicenseBootstrap getLicenseBootstrap() {
        return new LicenseBootstrap();
    }

    /**
     * Order 1002 sets this listener's place among ordered beans of its type, with lower values
     * first, and matches the value in the dev configuration.
     */
    @Bean
    @Profile("server-mode")
    @Order(1002)
    public SmartLicensingStartupListener getSmartLicensingStartupListener(SmartAgentManager smartAgentManager,
                                                                          ManagementEntityRepository managementEntityRepository) {
        return new SmartLicensingStartupListener(smartAgentManager, managementEntityRepository);
    }

    /**
     * Dependents receive a class-based scoped proxy that forwards to the daemon, not the instance
     * itself.
     */
    @Bean
    @Profile("server-mode")
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SmartLicensingSyncDaemon getSmartLicensingSyncDeamon(final SmartAgentManager smartAgentManager,
            final ManagementEntityService managementEntityService, EvalLicenseManager evalLicenseManager, SmartLicenseJobValidator licenseJobValidator) {
        return new SmartLicensingSyncDaemon(smartAgentManager, managementEntityService, evalLicenseManager, licenseJobValidator);
    }

    /**
     * The real tier manager gets the same five collaborators as the dev mock, so switching
     * profiles changes only the implementation class.
     */
    @Bean
    @Profile("virtual-platform")
    public PerformanceTierManager getPerformanceTierManager(ManagementEntityRepository managementEntityRepository,
            SmartAgentManager smartAgentManager, EvalLicenseManager evalLicenseManager, PlatformUtils platformUtils,
            LicenseCapabilitiesManager capabilitiesManager) {
        return new DefaultPerformanceTierManager(managementEntityRepository, smartAgentManager, evalLicenseManager, platformUtils,
                capabilitiesManager);
    }

    /**
     * The tag map location comes from the softwareIdTagMap.location property when the bean is
     * created and is handed, with the performance tier repository, to LicenseSoftwareIds.
     */
    @Bean
    public LicenseSoftwareIds getLicenseSoftwareIds(
            @Value("${softwareIdTagMap.location}") final String softwareIdTagMapFile,
            final OperationalEntityRepository<PerformanceTier> operationalEntityRepository) {
        return new LicenseSoftwareIds(softwareIdTagMapFile, operationalEntityRepository);
    }
}
