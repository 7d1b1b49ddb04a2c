package com.cisco.ngfw.onbox.backend.pjb.configuration;

import com.cisco.ngfw.onbox.backend.pjb.MockPJBCommunicator;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/** onbox
 * <p>
 * Spring Boot configuration class of the PJBsyncer.
 *
 */
@Configuration
@Profile({"dev", "cloudmgr"})
public class PJBSyncerDevConfiguration {
    // Mock implementation of PJBCommunicator for the dev and cloudmgr profiles
    @Bean
    public PJBCommunicator getPJBCommunicator() {
        return new MockPJBCommunicator();
    }
}
