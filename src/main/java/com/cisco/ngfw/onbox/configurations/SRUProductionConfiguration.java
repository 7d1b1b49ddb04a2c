/*
 * Under the production profile, supplies the real SRU unpacker, a plain SRUBootstrap and the
 * Snort3 intrusion deploy repository, in place of the mocks the dev and cloudmgr profiles
 * register.
 */
package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.onbox.backend.repositories.Snort3IntrusionDeployRepositoryImpl;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.Snort3IntrusionDeployRepository;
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

    /**
     * Only this production configuration registers the Snort3 intrusion deploy repository among
     * the configurations here.
     */
    @Bean
    public Snort3IntrusionDeployRepository getSnort3IntrusionDeployRepository() {
        return new Snort3IntrusionDeployRepositoryImpl();
    }
}
