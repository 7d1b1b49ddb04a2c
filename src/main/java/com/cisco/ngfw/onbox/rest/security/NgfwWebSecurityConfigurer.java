package com.cisco.ngfw.onbox.rest.security;

import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;

/**
* Interface implemented by classes that contribute to the Spring Security {@link WebSecurityConfigurerAdapter}
* hence providing options for HTTP request matching using Spring Expression Language. 
*
*/
public interface NgfwWebSecurityConfigurer {

    /**
     * Contributors add authentication providers here before the unified configurer adds its own
     * access-token provider.
     */
    void configure(AuthenticationManagerBuilder auth) throws Exception;

    void configure(HttpSecurity http) throws Exception;

    /**
     * Called before the adapter's default web setup is applied.
     */
    void configure(WebSecurity web) throws Exception;

}
