/*
 * Supplies Spring beans for the dev and cloudmgr profiles, a login service and an HTTPS-based
 * Retrofit utility, and scans the onbox package for further components.
 */
package com.cisco.ngfw.onbox.ssp.configurations;

import com.cisco.ngfw.onbox.ssp.service.HTTPSRetrofitUtils;
import com.cisco.ngfw.onbox.ssp.service.LoginService;
import com.cisco.ngfw.onbox.ssp.service.RetrofitUtils;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile({"dev", "cloudmgr"})
public class SSPServiceDevConfiguration {

    @Bean
    public LoginService getLoginService() {
        return new LoginService();
    }

    //Retrofit service uses https connection
    @Bean
    public RetrofitUtils getRetrofitUtils() {
        // HTTPS here, whereas the production profile configuration supplies the plain HTTP
        // variant.
        return new HTTPSRetrofitUtils();
    }
}
