/*
 * Registers five bootstrap beans under the dev or cloudmgr profile. Each is an anonymous subclass
 * whose only override is an empty bootstrapEntities, so a call with either value of deltaBootstrap
 * returns at once without throwing. The bean types and method names match the production
 * configuration, so code that injects these types resolves the same way under either profile.
 */
package com.cisco.ngfw.onbox.bootstrap.configurations;

import com.cisco.ngfw.onbox.bootstrap.FutureTaskSchedulerBootstrap;
import com.cisco.ngfw.onbox.bootstrap.LinaReadyBootstrap;
import com.cisco.ngfw.onbox.bootstrap.ResetLinaConfig;
import com.cisco.ngfw.onbox.bootstrap.UMPDBootstrap;
import com.cisco.ngfw.onbox.bootstrap.WriteLinaConfig;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

// Provides bootstrap beans whose bootstrapping is a no-op for dev and cloudmgr profiles
@Configuration
@Profile({"dev", "cloudmgr"})
@ComponentScan("com.cisco.ngfw.onbox")
public class BootstrapDevConfiguration {

    @Bean
    public LinaReadyBootstrap getLinaReadyBootstrap() {
        // The anonymous subclass still runs the parent's constructor and inherits all its other
        // methods; only the bootstrap step is replaced.
        LinaReadyBootstrap linaReadyBootstrap = new LinaReadyBootstrap() {

            // deltaBootstrap is ignored, so full and delta runs behave the same here.
            @Override
            public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

            }
        };
        return linaReadyBootstrap;
    }

    @Bean
    public ResetLinaConfig getResetLinaConfig() {
        ResetLinaConfig resetLinaConfig = new ResetLinaConfig() {

            @Override
            public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

            }
        };
        return resetLinaConfig;
    }

    @Bean
    public FutureTaskSchedulerBootstrap getFutureTaskSchedulerBootstrap() {
        FutureTaskSchedulerBootstrap fTSB = new FutureTaskSchedulerBootstrap() {

            @Override
            public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

            }
        };
        return fTSB;
    }

    @Bean
    public WriteLinaConfig getWriteLinaConfigToMemory() {
        // By Spring's default, the bean is named after the method, getWriteLinaConfigToMemory, not
        // after the class.
        WriteLinaConfig writeLinaConfigToMemory = new WriteLinaConfig() {

            @Override
            public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

            }
        };
        return writeLinaConfigToMemory;
    }

    @Bean
    public UMPDBootstrap getUMPDBootstrap(){
        // Like the beans above, this one keeps the parent's constructor and other methods and
        // replaces only bootstrapEntities.
        UMPDBootstrap umpdBootstrap = new UMPDBootstrap() {

            @Override
            public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {

            }
        };
        return umpdBootstrap;
    }
}
