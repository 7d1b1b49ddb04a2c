/*
 * Provides the trending report and disk usage repository beans as plain instances of the
 * repository classes when the production profile is active. These take the place of the
 * sample-data subclasses from the dev configuration. This configuration also turns on Spring's
 * annotation-driven transaction management and support for scheduled tasks.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepository;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Spring configuration of the trending report and disk usage repositories.
 * This configuration is used in production mode.
 */
@Configuration
@Profile("production")
@EnableTransactionManagement
@EnableScheduling
public class EventingBridgeProdConfiguration {
    @Autowired
    ApplicationContext applicationContext;

    /**
     * Spring post-processes each returned instance, so any injection declared inside the
     * repository classes is applied.
     */
    @Bean
    public TrendingReportRepository getTrendingReportRepository() {
        return new TrendingReportRepository();
    }

    @Bean
    public DiskUsageRepository getDiskUsageRepository() {
        return new DiskUsageRepository();
    }
}
