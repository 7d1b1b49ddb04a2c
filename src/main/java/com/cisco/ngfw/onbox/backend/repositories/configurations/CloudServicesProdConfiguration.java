/*
 * Under the production profile, registers the telemetry populators as plain instances, the
 * CloudEventsPerlCli implementation and transaction management. Unlike the dev configuration, it
 * declares no upgrade data populator bean. The low-touch provisioning startup listener is added
 * only when the server-mode profile is active as well.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.services.cloudevents.CloudEventsCli;
import com.cisco.ngfw.onbox.backend.services.cloudevents.CloudEventsPerlCli;
import com.cisco.ngfw.onbox.backend.services.ltp.LowTouchProvisionStartupListener;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.AccessControlUsagePopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.IdentityUsagePopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.SslUsagePopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.SystemHealthPopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.VpnUsagePopulator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@Profile("production")
@EnableTransactionManagement
public class CloudServicesProdConfiguration {

    @Bean(name = "systemHealthPopulator")
    public SystemHealthPopulator getSystemHealthPopulator(){ return new SystemHealthPopulator(); }

    @Bean(name="IdentityUsagePopulator")
    public IdentityUsagePopulator getIdentityUsagePopulator(){
        return new IdentityUsagePopulator();
    }

    @Bean(name="SslUsagePopulator")
    public SslUsagePopulator getSslUsagePopulator(){
        return new SslUsagePopulator();
    }

    @Bean(name="AccessControlUsagePopulator")
    public AccessControlUsagePopulator getAccessControlUsagePopulator(){
        return new AccessControlUsagePopulator();
    }

    @Bean(name="VpnUsagePopulator")
    public VpnUsagePopulator getVpnUsagePopulator(){
        return new VpnUsagePopulator();
    }

    @Bean
    public CloudEventsCli getCloudEventsCli() { return new CloudEventsPerlCli(); }

    /**
     * Spring checks this method-level profile after the class-level production profile, so both
     * must be active for the listener bean to exist.
     */
    @Bean
    @Profile("server-mode")
    public LowTouchProvisionStartupListener getLowTouchProvisionStartupListener() { return new LowTouchProvisionStartupListener(); }
}
