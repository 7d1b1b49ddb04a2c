/*
 * Component-scans the pjb package tree and supplies PJBCommunicatorImpl as the PJBCommunicator
 * bean.
 */
package com.cisco.ngfw.onbox.backend.pjb.configuration;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicatorImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox.backend.pjb")
public class PJBSyncerIntegrationTestConfiguration {

    /**
     * The profile is on the method, so the scan runs under any profile, while this bean exists
     * only when pjb is active.
     */
    @Bean
    @Profile("pjb")
    public PJBCommunicator getPJBCommunicator() {
        return new PJBCommunicatorImpl();
    }
}
