/*
 * Under the production profile, registers the same five bootstrap types as the dev configuration,
 * built with their no-argument constructors, so bootstrapEntities runs each class's own logic. The
 * method names match the dev configuration, so the bean names are the same under either profile.
 * Spring still post-processes each returned object, so field injection inside them happens after
 * the method returns.
 */
package com.cisco.ngfw.onbox.bootstrap.configurations;

import com.cisco.ngfw.onbox.bootstrap.FutureTaskSchedulerBootstrap;
import com.cisco.ngfw.onbox.bootstrap.LinaReadyBootstrap;
import com.cisco.ngfw.onbox.bootstrap.ResetLinaConfig;
import com.cisco.ngfw.onbox.bootstrap.UMPDBootstrap;
import com.cisco.ngfw.onbox.bootstrap.WriteLinaConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("production")
public class BootstrapProductionConfiguration {

    @Bean
    public LinaReadyBootstrap getLinaReadyBootstrap() {
        LinaReadyBootstrap linaReadyBootstrap = new LinaReadyBootstrap();
        return linaReadyBootstrap;
    }

    @Bean
    public ResetLinaConfig getResetLinaConfig() {
        ResetLinaConfig resetLinaConfig = new ResetLinaConfig();
        return resetLinaConfig;
    }

    @Bean
    public FutureTaskSchedulerBootstrap getFutureTaskSchedulerBootstrap() {
        // Unlike the dev and cloudmgr profiles, the test profile also builds a real instance of
        // this class.
        FutureTaskSchedulerBootstrap fTSB = new FutureTaskSchedulerBootstrap();
        return fTSB;
    }
    /**
     * Bean name is getWriteLinaConfigToMemory, matching the dev configuration.
     */
    @Bean
    public WriteLinaConfig getWriteLinaConfigToMemory() {
        WriteLinaConfig writeLinaConfigToMemory = new WriteLinaConfig();
        return writeLinaConfigToMemory;
    }

    @Bean
    public UMPDBootstrap getUMPDBootstrap(){
        UMPDBootstrap umpdBootstrap = new UMPDBootstrap();
        return umpdBootstrap;
    }

}
