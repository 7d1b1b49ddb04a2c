/*
 * Under the production profile, supplies the real SRU unpacker and the plain SRUBootstrap in place
 * of the mocks the dev and test profiles wire.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.sru.bootstrap.SRUBootstrap;
import com.cisco.ngfw.onbox.sru.service.SRUUnpacker;
import com.cisco.ngfw.onbox.sru.service.SRUUnpackerImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("production")
public class SRUProductionConfiguration {

    @Bean
    public SRUUnpacker getSRUUnpacker() {
        return new SRUUnpackerImpl();
    }

    @Bean
    public SRUBootstrap getSRUBootstrap() {
        return new SRUBootstrap();
    }
}
