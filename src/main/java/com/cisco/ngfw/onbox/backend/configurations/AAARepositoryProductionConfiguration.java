package com.cisco.ngfw.onbox.backend.configurations;

import com.cisco.ngfw.onbox.backend.repositories.auth.NGFWDefaultUserMgmt;
import com.cisco.ngfw.onbox.backend.repositories.auth.NGFWSSPUserMgmt;
import com.cisco.ngfw.onbox.backend.repositories.auth.NGFWUserMgmt;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Spring configuration for handling authentication in a production environment
 *
 */
@Configuration
@ComponentScan({"com.cisco.ngfw.onbox"})
@Profile("production")
public class AAARepositoryProductionConfiguration {
    /**
     * Initializes user management for the default platform
     * @return the NGFWDefaultUserMgmt instance
     */
    @Bean(name = "NGFWUserMgmt")
    @Profile("default-platform")
    public NGFWUserMgmt getNGFWDefaultUserMgmt() {
        // Needs both "production" and "default-platform" active. If neither platform profile is
        // active, no NGFWUserMgmt bean is defined here.
        return new NGFWDefaultUserMgmt();
    }

    /**
     * Initializes user management for the SSP platform
     * @return the NGFWSSPUserMgmt instance
     */
    @Bean(name = "NGFWUserMgmt")
    @Profile("ssp-platform")
    public NGFWUserMgmt getNGFWSSPUserMgmt() {
        // Same bean name as the default-platform bean; activating both platform profiles gives two
        // definitions for one name.
        return new NGFWSSPUserMgmt();
    }
}
