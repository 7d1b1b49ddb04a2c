/*
 * Under the "dev" profile, supplies a mock implementation wherever the repository interface is
 * injected, registered under the default bean name snortRepository taken from the method.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepositoryMock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Injects the development beans required by the Intrusion Prevention Component.
 */
@Configuration
@Profile("dev")
public class IntrusionPolicyDevConfiguration {
    @Bean
    public SnortRepository snortRepository(){
        return new SnortRepositoryMock();
    }
}
