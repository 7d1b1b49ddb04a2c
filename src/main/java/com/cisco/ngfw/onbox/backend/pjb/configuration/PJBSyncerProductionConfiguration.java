package com.cisco.ngfw.onbox.backend.pjb.configuration;

import com.cisco.ngfw.onbox.backend.pjb.DirectPerlCommunicator;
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
@Profile("production")
public class PJBSyncerProductionConfiguration {
    /** 
     * PJBCommunicator for production.
     * @return PJBCommunicator implementation.
     */
    @Bean
    public PJBCommunicator getPJBCommunicator() {
        return new DirectPerlCommunicator();
    }
}
