/*
 * Under the test profile, scans the onbox package, supplies the mock SRU unpacker and the external
 * intrusion repository API, and makes the no-op audit service the default audit bean.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPI;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPIImpl;
import com.cisco.ngfw.onbox.backend.services.audit.AuditService;
import com.cisco.ngfw.onbox.sru.service.MockSRUUnpacker;
import com.cisco.ngfw.onbox.sru.service.SRUUnpacker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("test")
public class SRUTestConfiguration {

    /**
     * The qualifier selects the AuditService bean registered under the AuditNoOpService name.
     */
    @Autowired
    @Qualifier("AuditNoOpService")
    private AuditService auditServiceImpl;

    @Bean
    @Primary
    public AuditService auditService() {
        return auditServiceImpl;
    }

    @Bean
    public SRUUnpacker getSRUUnpacker() {
        return new MockSRUUnpacker();
    }

    @Bean
    public ExternalIntrusionRepositoryAPI externalIntrusionRepositoryAPI() {
        return new ExternalIntrusionRepositoryAPIImpl();
    }
}
