/*
 * Wires the smart-licensing beans used when the dev or cloudmgr profile is active. The bootstrap
 * and software-id beans are development variants built over the management and operational
 * repositories, while the startup listener and sync daemon take the SmartAgentManager from
 * whichever configuration supplies it. No method-level profile is set here, so every bean below is
 * created whenever the class applies.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemon;
import com.cisco.ngfw.onbox.backend.factory.LicenseSoftwareIds;
import com.cisco.ngfw.onbox.backend.factory.LicenseSoftwareIdsMock;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.util.SmartLicensingStartupListener;
import com.cisco.ngfw.onbox.external.data.LicenseBootstrap;
import com.cisco.ngfw.onbox.external.data.LicenseDevBootstrap;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;

@Configuration
@Profile({"dev", "cloudmgr"})
public class SmartLicensingDevConfigurations {
    // The dev bootstrap gets both the service and the repository, unlike the no-argument
    // production one.
    @Bean
    public LicenseBootstrap getLicenseBootstrap(ManagementEntityService managementEntityService, ManagementEntityRepository managementEntityRepository) {
        return new LicenseDevBootstrap(managementEntityService, managementEntityRepository);
    }

    // @Order(1002) ranks this listener among ordered beans of its type, lower values first.
    @Bean
    @Order(1002)
    public SmartLicensingStartupListener getSmartLicensingStartupListener(final SmartAgentManager smartAgentManager,
                                                                          final ManagementEntityRepository managementEntityRepository) {
        return new SmartLicensingStartupListener(smartAgentManager, managementEntityRepository);
    }

    // Stays a singleton, but callers are injected with a class-based proxy rather than the daemon
    // itself.
    @Bean
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SmartLicensingSyncDaemon getSmartLicensingSyncDeamon(final SmartAgentManager smartAgentManager,
                                                                final ManagementEntityRepository managementEntityRepository,
                                                                final EvalLicenseManager evalLicenseManager) {
        return new SmartLicensingSyncDaemon(smartAgentManager, managementEntityRepository, evalLicenseManager);
    }

    // The file location comes from the softwareIdTagMap.location property and is passed unchanged
    // to the mock.
    @Bean
    public LicenseSoftwareIds getLicenseSoftwareIds(@Value("${softwareIdTagMap.location}") final String softwareIdTagMapFile,
            final OperationalEntityRepository<PerformanceTier> operationalEntityRepository) {
        return new LicenseSoftwareIdsMock(softwareIdTagMapFile, operationalEntityRepository);
    }
}
