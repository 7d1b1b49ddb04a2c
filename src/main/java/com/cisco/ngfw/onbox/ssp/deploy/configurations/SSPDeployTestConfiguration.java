/*
 * Provides beans for the "test" profile by scanning the com.cisco.ngfw.onbox packages. It
 * re-exposes the AuditNoOpService bean as the primary AuditService and chooses the
 * serialNumberRepository and deployGenerator beans by platform profile.
 */
package com.cisco.ngfw.onbox.ssp.deploy.configurations;

import com.cisco.ngfw.onbox.backend.repositories.DefaultSerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SSPSerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.ssp.deploy.ASADeployGenerator;
import com.cisco.ngfw.onbox.ssp.deploy.DeployGenerator;
import com.cisco.ngfw.onbox.ssp.deploy.SSPDeployGenerator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Profile("test")
@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
public class SSPDeployTestConfiguration {

    @Autowired
    @Qualifier("AuditNoOpService")
    private AuditService auditServiceImpl;

    @Bean
    @Primary
    public AuditService auditService() {
        return auditServiceImpl;
    }

    /**
     * This bean and the one below share a name and differ only in profile, so exactly one of
     * "default-platform" or "ssp-platform" is meant to be active with "test".
     */
    @Bean(name = "serialNumberRepository")
    @Profile("default-platform")
    public SerialNumberRepository getDefaultSerialNumberRepository(){
        return new DefaultSerialNumberRepository();
    }

    @Bean(name="serialNumberRepository")
    @Profile("ssp-platform")
    public SerialNumberRepository getSSPSerialNumberRepository(){
        return new SSPSerialNumberRepository();
    }

    /**
     * Under "default-platform" every deploy call returns false, so tests on that profile export
     * nothing.
     */
    @Bean(name = "deployGenerator")
    @Profile("default-platform")
    public DeployGenerator getDummyDeployGenerator(){
        return new ASADeployGenerator();
    }

    @Bean(name="deployGenerator")
    @Profile("ssp-platform")
    public DeployGenerator getSSPDeployGenerator(){return new SSPDeployGenerator();}
}
