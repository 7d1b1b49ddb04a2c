package com.cisco.ngfw.onbox.ssp.configurations;

import com.cisco.ngfw.onbox.ssp.service.HTTPRetrofitUtils;
import com.cisco.ngfw.onbox.ssp.service.RetrofitUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * No LoginService bean is declared here, unlike the dev and test configurations.
 */
@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("production")
public class SSPServiceProductionConfiguration {

    //Retrofit utils are substitutable like ssp protocol can be HTTP or HTTPS based on type of platform
    @Bean
    public RetrofitUtils getRetrofitUtils() {
        // Production uses HTTP, unlike the dev and test configurations, which both return
        // HTTPSRetrofitUtils.
        return new HTTPRetrofitUtils();
    }
}
