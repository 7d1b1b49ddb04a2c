/*
 * Spring configuration that turns on annotation-driven transactions and republishes the injected
 * audit service as the primary one. It also picks the startup logic listener by active platform
 * profile and fixes which startup listeners run first.
 */
package com.cisco.ngfw.onbox.backend.services.configurations;

import com.cisco.ngfw.onbox.JobRestoreStartupListener;
import com.cisco.ngfw.onbox.NgfwAppStartupListenerPriorityDescriptor;
import com.cisco.ngfw.onbox.NgfwApplicationStartupListener;
import com.cisco.ngfw.onbox.backend.services.DefaultStartupLogicService;
import com.cisco.ngfw.onbox.backend.services.SSPStartupLogicService;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.bootstrap.RuntimeBootstrapAppStartupListener;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@EnableTransactionManagement
public class ServiceConfiguration {
    @Autowired
    @Qualifier("DefaultAuditService")
    private AuditService auditServiceImpl;

    /**
     * Exposes the qualifier-selected instance as the primary AuditService bean, so injection
     * points that ask for an AuditService without a qualifier receive this instance.
     */
    @Bean
    @Primary
    public AuditService auditService() {
        return auditServiceImpl;
    }

    /**
     * Created only under the default or mio platform profile, while the SSP variant below needs
     * ssp-platform; with none of the three profiles active, neither startup logic bean exists.
     */
    @Bean
    @Profile({"default-platform", "mio-platform"})
    public NgfwApplicationStartupListener getDefaultStartupLogicService() {
        return new DefaultStartupLogicService();
    }

    @Bean
    @Profile({"ssp-platform"})
    public NgfwApplicationStartupListener getSSPStartupLogicService() {
        return new SSPStartupLogicService();
    }

    /**
     * The runtime bootstrap, then the jobs, run ahead of the other startup listeners, which follow
     * in their order (the startup logic first).
     */
    @Bean
    public NgfwAppStartupListenerPriorityDescriptor getStartupListenerPriorityDescriptor() {
        return () -> Arrays.asList(RuntimeBootstrapAppStartupListener.class, JobRestoreStartupListener.class);
    }
}
