/*
 * Builds the Spring context for bootstrapping: it scans the onbox packages, leaving out classes
 * matching the REST pattern, and picks concrete bootstrap beans by active profile. The platform
 * profile (default, ssp or mio) decides which PlatformBootstrap and InterfacesBootstrap
 * implementations are registered under the fixed names platformBootstrap and interfacesBootstrap.
 */
package com.cisco.ngfw.onbox.bootstrap.configurations;

import com.cisco.ngfw.onbox.bootstrap.BootstrapType;
import com.cisco.ngfw.onbox.bootstrap.FTDOnASAPlatformBootstrap;
import com.cisco.ngfw.onbox.bootstrap.FTDOnMIOPlatformBootstrap;
import com.cisco.ngfw.onbox.bootstrap.FTDOnSSPPlatformBootstrap;
import com.cisco.ngfw.onbox.bootstrap.InterfacesBootstrap;
import com.cisco.ngfw.onbox.bootstrap.InterfacesBootstrapOnASAPlatform;
import com.cisco.ngfw.onbox.bootstrap.InterfacesBootstrapOnSSPPlatform;
import com.cisco.ngfw.onbox.bootstrap.PlatformBootstrap;
import com.cisco.ngfw.onbox.bootstrap.RuntimeBootstrapTypeDescriptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.Profile;

/**
 * proxyTargetClass=true makes Spring's AOP proxies subclass the bean classes, so aspects also
 * apply to beans injected by their concrete class rather than by an interface.
 */
@Configuration
@ComponentScan(value = "com.cisco.ngfw.onbox", excludeFilters = {
        @ComponentScan.Filter(type=FilterType.REGEX, pattern="com.cisco.ngfw.onbox.rest.*")
}) // To scan without REST components.
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class BootstrapConfiguration {

    // Without server-mode this context is the bootstrap program's (NGFWBootstrapApp), which runs
    // the bootstraps of its YAML lists itself; the runtime bootstrap of the web application stays off.
    @Bean
    @Profile("!server-mode")
    public RuntimeBootstrapTypeDescriptor getRuntimeBootstrapTypeDescriptor() {
        return new RuntimeBootstrapTypeDescriptor() {
            @Override
            public BootstrapType bootstrapStrategy() {
                return BootstrapType.IGNORE;
            }

            // no operation or job: nothing runs
            @Override
            public String getOperationName() {
                return null;
            }

            @Override
            public String getJobName() {
                return null;
            }
        };
    }

    // The three platformBootstrap beans share one name and differ only by profile. When exactly
    // one of the three profiles is active, one is registered; with none active, this class
    // registers none.
    @Bean(name = "platformBootstrap")
    @Profile("default-platform")
    public PlatformBootstrap getPlatformBootstrap() {
        return new FTDOnASAPlatformBootstrap();
    }

    @Bean(name = "platformBootstrap")
    @Profile("ssp-platform")
    public PlatformBootstrap getFTDOnSSPPlatformBootstrap() { return new FTDOnSSPPlatformBootstrap(); }

    @Bean(name = "platformBootstrap")
    @Profile("mio-platform")
    public PlatformBootstrap getFTDOnMIOPlatformBootstrap() { return new FTDOnMIOPlatformBootstrap(); }

    // mio-platform reuses the ASA-platform interfaces bootstrap; only ssp-platform gets its own.
    @Bean(name = "interfacesBootstrap")
    @Profile({"default-platform", "mio-platform"})
    public InterfacesBootstrap getInterfacesBootstrap() {
        return new InterfacesBootstrapOnASAPlatform();
    }

    // Pairs with FTDOnSSPPlatformBootstrap under the same ssp-platform profile.
    @Bean(name = "interfacesBootstrap")
    @Profile("ssp-platform")
    public InterfacesBootstrap getInterfacesBootstrapOnSSPPlatform() {
        return new InterfacesBootstrapOnSSPPlatform();
    }
}
