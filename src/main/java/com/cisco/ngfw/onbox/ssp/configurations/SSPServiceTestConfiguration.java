/*
 * Wires the beans used under the test profile: a login service, an HTTPS Retrofit utility, mock
 * encryption key data and the cache factory, alongside a scan of the onbox package.
 */
package com.cisco.ngfw.onbox.ssp.configurations;

import com.cisco.ngfw.onbox.cache.CacheFactory;
import com.cisco.ngfw.onbox.ssp.service.HTTPSRetrofitUtils;
import com.cisco.ngfw.onbox.ssp.service.LoginService;
import com.cisco.ngfw.onbox.ssp.service.RetrofitUtils;
import com.cisco.ngfw.onbox.utils.security.EncryptionKeyMockData;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("test")
public class SSPServiceTestConfiguration {

    @Bean
    public LoginService getLoginService() {
        return new LoginService();
    }

    @Bean
    public RetrofitUtils getRetrofitUtils() {
        return new HTTPSRetrofitUtils();
    }

    @Bean
    public EncryptionKeyMockData getEncryptionKeyMockData() {
        return new EncryptionKeyMockData();
    }

    @Bean
    public CacheFactory getCacheFactory() {
        // Registers whatever CacheFactory.getInstance returns instead of constructing one, so
        // creation stays with that factory method.
        return CacheFactory.getInstance();
    }
}
