/*
 * Spring configuration for the exporter: it scans components under com.cisco.ngfw.onbox, skipping
 * classes whose names match the com.cisco.ngfw.onbox.rest.* regex, and enables proxy-mode
 * transaction management and AspectJ auto-proxying. It is active only when the db or production
 * profile is set.
 */
package com.cisco.ngfw.onbox.exporter.configurations;

import com.cisco.ngfw.onbox.deploy.DeploymentRunner;

import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The root Spring beans configuration for the DB exporter context.
 */
@Configuration
@EnableTransactionManagement(mode=AdviceMode.PROXY)
@EnableAspectJAutoProxy
@ComponentScan(
    value = "com.cisco.ngfw.onbox",
    excludeFilters = {
        @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com.cisco.ngfw.onbox.rest.*")
    }
)
@Profile({"db", "production"})
public class ExporterConfiguration {
    /**
     * Creates a new DeploymentRunner.
     * @return a DeploymentRunner instance
     */
    public DeploymentRunner getDeploymentRunner() {
        // Each call builds a new DeploymentRunner.
        return new DeploymentRunner();
    }
}
