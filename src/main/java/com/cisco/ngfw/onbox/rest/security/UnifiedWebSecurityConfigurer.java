package com.cisco.ngfw.onbox.rest.security;

import com.cisco.ngfw.onbox.rest.auth.DevAuthenticationProvider;
import com.cisco.ngfw.onbox.rest.auth.FDMExceptionHandlerFilter;
import com.cisco.ngfw.onbox.rest.auth.NgfwAccessDeniedHandler;
import com.cisco.ngfw.onbox.rest.auth.NgfwAccessTokenAuthFilter;
import com.cisco.ngfw.onbox.rest.auth.NgfwAccessTokenAuthProvider;
import com.cisco.ngfw.onbox.rest.auth.NgfwAuthenticationProvider;
import com.cisco.ngfw.onbox.rest.auth.NgfwRestAuthEntryPoint;
import com.cisco.ngfw.onbox.rest.auth.NgfwTokenGrantFilter;
import com.cisco.ngfw.onbox.rest.auth.NgfwUnanimousAccessDecisionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.access.vote.RoleVoter;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.session.SessionRegistryImpl;
import org.springframework.security.web.access.expression.WebExpressionVoter;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.csrf.CsrfTokenRepository;

/**
 * Unified Web security configuration class used by Spring Security to obtain configuration options
 * for HTTP  request matching using Spring Security expressions.
 * This class can gather contributors that implement the {@link NgfwWebSecurityConfigurer} interface
 * (dynamically aggregated by the Spring container) and applies their respective configuration option
 * in a unified {@link WebSecurityConfigurerAdapter}.
 * 
 */
@Configuration
@EnableWebSecurity
public class UnifiedWebSecurityConfigurer extends WebSecurityConfigurerAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnifiedWebSecurityConfigurer.class);

    /**
     * Must be a mutable list: the access decision manager bean inserts the built-in voters at
     * index 0.
     */
    private List<AccessDecisionVoter<?>> decisionVoters = new ArrayList<>();
    /**
     * Stays empty when no contributors exist, because the setter is optional and then never
     * called.
     */
    private List<NgfwWebSecurityConfigurer> webSecurityConfigurers = Collections.emptyList();

    /**
     * Setter method that is dynamically injected by runtime by the Spring container.
     * 
     * @param decisionVoters the decision voters to use
     */
    @Autowired(required = false)
    public void setDecisionVoters(List<AccessDecisionVoter<?>> decisionVoters) {
        this.decisionVoters = decisionVoters;
    }

    /**
     * Setter method that is dynamically injected by runtime by the Spring container.
     * 
     * @param webSecurityConfigurers the web security configurers to use
     */
    @Autowired(required = false)
    public void setWebSecurityConfigurers(List<NgfwWebSecurityConfigurer> webSecurityConfigurers) {
        this.webSecurityConfigurers = webSecurityConfigurers;
    }

    /**
     * Overrides {@link CsrfTokenRepository} with our own implementation
     * 
     * @return the {@link CsrfTokenRepository} implementation
     */
    @Bean(name = {"tokenRepository"})
    protected CsrfTokenRepository csrfTokenRepository() {
        return new NGFWHttpSessionCsrfTokenRepository();
    }

    /**
     * SessionRegistry bean.
     * @return SessionRegistry instance
     */
    @Bean(name = "sessionRegistry")
    public SessionRegistry sessionRegistry() {
        return new SessionRegistryImpl();
    }


    /**
     * Authentication Provider for development environment
     * @return the development authentication provider
     */
    @Bean
    @Order(value = 0)
    @Profile("dev")
    public NgfwAuthenticationProvider devAuthenticationProvider() {
        return new DevAuthenticationProvider();
    }

    /**
     * NGFW Token grant filter to get access tokens to the caller.
     * @return the token grant filter
     */
    @Bean
    public NgfwTokenGrantFilter ngfwTokenGrantFilter() {
        return new NgfwTokenGrantFilter();
    }

    /**
     * NGFW Authentication filter to validate the access tokens.
     * @return the access token auth filter
     */
    @Bean
    public NgfwAccessTokenAuthFilter ngfwAccessTokenAuthFilter() {
        return new NgfwAccessTokenAuthFilter();
    }

    /**
     * NGFW Unanimous access decision manager to decide if the user has access by running
     * individual access decision voters
     */
    @Bean
    public AccessDecisionManager ngfwUnanimousAccessDecisionManager() {
        // Built-in voters go at the front, so WebExpressionVoter, AuthenticatedVoter and RoleVoter
        // always run before injected voters. This changes the list in place, so a second call
        // would insert them again.
        decisionVoters.addAll(0, Arrays.asList(new WebExpressionVoter(), new AuthenticatedVoter(), new RoleVoter()));
        return new NgfwUnanimousAccessDecisionManager(decisionVoters);
    }

    /**
     * NGFW REST Authentication Entry point
     * @return the entry point
     */
    @Bean
    public NgfwRestAuthEntryPoint ngfwRestAuthEntryPoint() {
        return new NgfwRestAuthEntryPoint();
    }

    /**
     * NGFW Access denied Handler
     * @return the access denied handler
     */
    @Bean
    public NgfwAccessDeniedHandler ngfwAccessDeniedHandler() {
        return new NgfwAccessDeniedHandler();
    }

    /**
     * AuthProvider which will validate the access token header and set user authentication.
     * @return the access token auth provider
     */
    @Bean
    public NgfwAccessTokenAuthProvider ngfwAccessTokenAuthProvider() {
        return new NgfwAccessTokenAuthProvider();
    }

    /**
     * Exception Handler Filter.
     * @return the fdm exception handler filter
     */
    @Bean
    public FDMExceptionHandlerFilter fdmExceptionHandlerFilter() {
        return new FDMExceptionHandlerFilter();
    }

    /* (non-Javadoc)
     * @see org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter#authenticationManagerBean()
     */
    @Override
    @Bean(name = "org.springframework.security.authenticationManager")
    public AuthenticationManager authenticationManagerBean() throws Exception {
        return super.authenticationManagerBean();
    }

    /* (non-Javadoc)
     * @see org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter#configure(org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder)
     */
    @Override
    protected void configure(AuthenticationManagerBuilder auth) throws Exception {
        // Contributor providers are registered first, followed by the access-token provider, so
        // the order of registration puts contributors ahead.
        for (NgfwWebSecurityConfigurer webSecurityConfigurer: this.webSecurityConfigurers) {
            webSecurityConfigurer.configure(auth);
        }
        // Calling the bean method inside a configuration class returns the container's single
        // instance, not a new provider.
        auth.authenticationProvider(ngfwAccessTokenAuthProvider());
    }

    @Override
    public void configure(WebSecurity web) throws Exception {
        for (NgfwWebSecurityConfigurer webSecurityConfigurer: this.webSecurityConfigurers) {
            webSecurityConfigurer.configure(web);
        }
        // Contributors run first, then the adapter's default handling of web settings.
        super.configure(web);
    }

    /* (non-Javadoc)
     * @see org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter#configure(org.springframework.security.config.annotation.web.builders.HttpSecurity)
     */
    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // Contributor rules are applied before anyRequest().authenticated(), which must come last
        // because matchers are evaluated in order and a catch-all would hide later ones.
        for (NgfwWebSecurityConfigurer webSecurityConfigurer: this.webSecurityConfigurers) {
            webSecurityConfigurer.configure(http);
        }
        LOGGER.info("Configuring HttpSecurity");
        // CSRF is off and sessions are stateless because each request carries an access token. The
        // grant filter runs before the username-password filter; both token auth and exception
        // handler filters are added after it.
        http.csrf().disable()
        .sessionManagement()
        .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
        .and()
        .addFilterBefore(ngfwTokenGrantFilter(), UsernamePasswordAuthenticationFilter.class)
        .addFilterAfter(ngfwAccessTokenAuthFilter(), UsernamePasswordAuthenticationFilter.class)
        .addFilterAfter(fdmExceptionHandlerFilter(), UsernamePasswordAuthenticationFilter.class)
        .exceptionHandling()
        .authenticationEntryPoint(ngfwRestAuthEntryPoint())
        .accessDeniedHandler(ngfwAccessDeniedHandler())
        .and()
        .authorizeRequests()
        // Configure to enable the access decision voter
        .accessDecisionManager(ngfwUnanimousAccessDecisionManager())
        .anyRequest().authenticated();
    }

}
