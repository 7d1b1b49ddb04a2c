/*
 * Supplies a SmartAgentManager that does nothing, but only when the production profile is active
 * and server-mode is not. In every other profile mix the condition leaves this class out, and
 * another configuration must supply the manager.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.adapters.NoOpSmartAgentManager;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@Conditional(SmartLicensingBootstrapConfiguration.BootstrapOnly.class)
@EnableTransactionManagement(mode = AdviceMode.PROXY)
public class SmartLicensingBootstrapConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartLicensingBootstrapConfiguration.class);

    @Bean
    public SmartAgentManager getSmartAgentManager() {
        LOGGER.info("Bootstrap config for SmartAgentManager.");
        return new NoOpSmartAgentManager();
    }

    /**
     * Spring checks this condition before it registers the configuration class or any of its
     * beans.
     */
    static class BootstrapOnly implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            final Environment environment = context.getEnvironment();
            // Example: profiles production and server-mode give false, so only the non-bootstrap
            // manager is built; production alone gives true.
            return !environment.acceptsProfiles("server-mode") &&
                    environment.acceptsProfiles("production");
        }
    }
}
