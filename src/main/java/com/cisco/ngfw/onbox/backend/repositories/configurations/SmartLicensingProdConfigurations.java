/*
 * Wires the smart-licensing beans for the production profile and turns on class-based aspect
 * proxies. The bootstrap and software-id beans are always created under production. The startup
 * listener and sync daemon also need server-mode, because a bean-level profile is checked together
 * with the class-level one. Without server-mode the SmartAgentManager comes from the bootstrap
 * configuration instead.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.daemons.SmartLicensingSyncDaemon;
import com.cisco.ngfw.onbox.backend.factory.LicenseSoftwareIds;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManager;
import com.cisco.ngfw.onbox.backend.util.SmartLicensingStartupListener;
import com.cisco.ngfw.onbox.external.data.LicenseBootstrap;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.core.annotation.Order;

@Configuration
@Profile("production")
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class SmartLicensingProdConfigurations {

    @Bean
    public LicenseBootstrap getLicenseBootstrap() {
        return new LicenseBootstrap();
    }

    /**
     * Created only when production and server-mode are both active.
     */
    @Bean
    @Profile("server-mode")
    @Order(1002)
    public SmartLicensingStartupListener getSmartLicensingStartupListener(final SmartAgentManager smartAgentManager,
                                                                          final ManagementEntityRepository managementEntityRepository) {
        return new SmartLicensingStartupListener(smartAgentManager, managementEntityRepository);
    }

    /**
     * Same server-mode rule as the listener; callers get a class-based proxy over a singleton.
     */
    @Bean
    @Profile("server-mode")
    @Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SmartLicensingSyncDaemon getSmartLicensingSyncDeamon(final SmartAgentManager smartAgentManager,
                                                                final ManagementEntityRepository managementEntityRepository,
                                                                final EvalLicenseManager evalLicenseManager) {
        return new SmartLicensingSyncDaemon(smartAgentManager, managementEntityRepository, evalLicenseManager);
    }

    @Bean
    public LicenseSoftwareIds getLicenseSoftwareIds(
            @Value("${softwareIdTagMap.location}") final String softwareIdTagMapFile,
            final OperationalEntityRepository<PerformanceTier> operationalEntityRepository) {
        // The real implementation takes the same property-driven file path and repository as the
        // dev mock.
        return new LicenseSoftwareIds(softwareIdTagMapFile, operationalEntityRepository);
    }
}
