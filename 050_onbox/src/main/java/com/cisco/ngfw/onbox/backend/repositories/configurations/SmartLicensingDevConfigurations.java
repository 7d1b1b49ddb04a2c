/*
 * Supplies the licensing beans for the dev or cloudmgr profile, using LicenseDevBootstrap,
 * PerformanceTierManagerMock and LicenseSoftwareIdsMock in the places where the production
 * configuration uses the real classes. Spring fills each method's parameters from other beans, so
 * every collaborator named here must be defined in the same context. The SmartAgentManager these
 * beans share comes from SmartLicensingNonBootstrapConfiguration, whose profiles include dev and
 * cloudmgr.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemon;
import com.cisco.ngfw.onbox.backend.factory.LicenseSoftwareIds;
import com.cisco.ngfw.onbox.backend.factory.LicenseSoftwareIdsMock;
import com.cisco.ngfw.onbox.backend.platform.LicenseCapabilitiesManager;
import com.cisco.ngfw.onbox.backend.platform.PerformanceTierManager;
import com.cisco.ngfw.onbox.backend.platform.PerformanceTierManagerMock;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.util.SmartLicensingStartupListener;
import com.cisco.ngfw.onbox.backend.validators.SmartLicenseJobValidator;
import com.cisco.ngfw.onbox.external.data.LicenseBootstrap;
import com.cisco.ngfw.onbox.external.data.LicenseDevBootstrap;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;

/**
 * Smart Licensing Spring Dev Configuration.
 */
@Configuration
@Profile({ "dev", "cloudmgr" })
public class SmartLicensingDevConfigurations {

    // The dev bootstrap is built from the management entity service and repository, while the
    // production LicenseBootstrap takes no arguments.
    @Bean
    public LicenseBootstrap getLicenseBootstrap(ManagementEntityService managementEntityService,
            ManagementEntityRepository managementEntityRepository) {
        return new LicenseDevBootstrap(managementEntityService, managementEntityRepository);
    }

    // Order 1002 is the value Spring uses when it sorts this bean against other ordered beans of
    // its type, with lower values first.
    @Bean
    @Order(1002)
    public SmartLicensingStartupListener getSmartLicensingStartupListener(SmartAgentManager smartAgentManager,
                                                                          ManagementEntityRepository managementEntityRepository) {
        return new SmartLicensingStartupListener(smartAgentManager, managementEntityRepository);
    }

    // With TARGET_CLASS, dependents receive a class-based proxy that forwards to the daemon, not
    // the daemon instance itself.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SmartLicensingSyncDaemon getSmartLicensingSyncDeamon(final SmartAgentManager smartAgentManager,
            final ManagementEntityService managementEntityService, EvalLicenseManager evalLicenseManager, SmartLicenseJobValidator licenseJobValidator) {
        return new SmartLicensingSyncDaemon(smartAgentManager, managementEntityService, evalLicenseManager, licenseJobValidator);
    }

    // Registered only when virtual-platform is active as well as dev or cloudmgr, because the
    // class-level profile and this method-level profile must both match.
    @Bean
    @Profile("virtual-platform")
    PerformanceTierManager getPerformanceTierManager(ManagementEntityRepository managementEntityRepository,
            SmartAgentManager smartAgentManager, EvalLicenseManager evalLicenseManager, PlatformUtils platformUtils,
            LicenseCapabilitiesManager capabilitiesManager) {
        return new PerformanceTierManagerMock(managementEntityRepository, smartAgentManager, evalLicenseManager, platformUtils, capabilitiesManager);
    }

    // The tag map file location is read from the softwareIdTagMap.location property and passed,
    // with the performance tier repository, to the mock.
    @Bean
    public LicenseSoftwareIds getLicenseSoftwareIds(@Value("${softwareIdTagMap.location}") final String softwareIdTagMapFile,
            final OperationalEntityRepository<PerformanceTier> operationalEntityRepository) {
        return new LicenseSoftwareIdsMock(softwareIdTagMapFile, operationalEntityRepository);
    }
}
