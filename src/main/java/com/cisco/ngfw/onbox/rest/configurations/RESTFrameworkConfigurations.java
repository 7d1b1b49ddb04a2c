package com.cisco.ngfw.onbox.rest.configurations;

import com.cisco.ngfw.onbox.rest.NGFWRESTApplication;
import com.cisco.ngfw.onbox.rest.NgfwResourceRouter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ImportResource("classpath*:META-INF/*-context.xml")
@ComponentScan("com.cisco.ngfw.onbox")
public class RESTFrameworkConfigurations {

    // Wires the router bean in as the application's inbound root.
    @Autowired
    public void setNgfwRESTApplication(NGFWRESTApplication ngfwrestApplication, NgfwResourceRouter router) {
        ngfwrestApplication.setInboundRoot(router);
    }

    /**
     * Registered under the name "router"; under Spring's default singleton scope, the router
     * injected above is this one instance.
     */
    @Bean("router")
    public NgfwResourceRouter getNgfwResourceRouter() {
        return new NgfwResourceRouter();
    }
}
