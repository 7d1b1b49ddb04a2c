/*
 * Defines the Spring wiring for the security intelligence repositories. It turns on proxy-based
 * transaction management and AspectJ auto-proxying. It registers one bean named
 * "customFeedsUpdateDaemon": the real daemon under the "server-mode" profile, and the mock
 * subclass under every other profile.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.daemons.CustomFeedsUpdateDaemon;
import com.cisco.ngfw.onbox.backend.daemons.CustomFeedsUpdateDaemonMock;

import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement(mode = AdviceMode.PROXY)
@EnableAspectJAutoProxy
public class SIRepositoryConfiguration {

    @Bean(name = "customFeedsUpdateDaemon")
    @Profile("server-mode")
    public CustomFeedsUpdateDaemon getCustomFeedsUpdateDaemon() {
        return new CustomFeedsUpdateDaemon();
    }

    /**
     * Both bean methods share one name, and their profile conditions are exact opposites, so
     * exactly one of them is active in any context.
     */
    @Bean(name = "customFeedsUpdateDaemon")
    @Profile("!server-mode")
    public CustomFeedsUpdateDaemon getCustomFeedsUpdateDaemonMock() {
        return new CustomFeedsUpdateDaemonMock();
    }
}
