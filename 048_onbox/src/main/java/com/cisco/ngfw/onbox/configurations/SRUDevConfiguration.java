/*
 * Under the dev or cloudmgr profile, wires a mock SRU unpacker, mock bootstrap data and the
 * external intrusion repository API, and scans the whole onbox package for further components.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPI;
import com.cisco.ngfw.onbox.backend.repositories.ExternalIntrusionRepositoryAPIImpl;
import com.cisco.ngfw.onbox.sru.bootstrap.SRUBootstrap;
import com.cisco.ngfw.onbox.sru.bootstrap.SRUBootstrapMockData;
import com.cisco.ngfw.onbox.sru.service.MockSRUUnpacker;
import com.cisco.ngfw.onbox.sru.service.SRUUnpacker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile({"dev", "cloudmgr"})
public class SRUDevConfiguration {

    @Bean
    public SRUUnpacker getSRUUnpacker() {
        return new MockSRUUnpacker();
    }

    // Bootstrap here comes from mock data, where the production profile uses a plain SRUBootstrap.
    @Bean
    public SRUBootstrap getSRUBootstrap() {
        return new SRUBootstrapMockData();
    }

    @Bean
    public ExternalIntrusionRepositoryAPI externalIntrusionRepositoryAPI() {
        return new ExternalIntrusionRepositoryAPIImpl();
    }
}
