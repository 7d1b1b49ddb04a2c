/*
 * Under the test profile, makes the AuditNoOpService bean the primary AuditService and registers
 * one real FutureTaskSchedulerBootstrap. The other four bootstrap types are not defined here.
 */
package com.cisco.ngfw.onbox.bootstrap.configurations;

import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.bootstrap.FutureTaskSchedulerBootstrap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("test")
@ComponentScan("com.cisco.ngfw.onbox")
public class BootstrapTestConfiguration {
    @Autowired
    @Qualifier("AuditNoOpService")
    private AuditService auditServiceImpl;

    @Bean
    @Primary
    public AuditService auditService() {
        return auditServiceImpl;
    }

    @Bean
    public FutureTaskSchedulerBootstrap getFutureTaskSchedulerBootstrap() {
        return new FutureTaskSchedulerBootstrap();
    }
}
