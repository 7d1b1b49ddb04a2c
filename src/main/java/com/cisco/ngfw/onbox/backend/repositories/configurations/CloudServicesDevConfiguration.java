package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.services.cloudevents.CloudEventsCli;
import com.cisco.ngfw.onbox.backend.services.cloudevents.CloudEventsMockCli;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.AccessControlUsagePopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.FtdUpgradeDataPopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.IdentityUsagePopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.SslUsagePopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.SystemHealthPopulator;
import com.cisco.ngfw.onbox.backend.services.telemetry.populator.VpnUsagePopulator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("dev")
public class CloudServicesDevConfiguration {

    /**
     * The names shared with the production configuration are spelled the same in both, including
     * the capital first letter on the usage populators.
     */
    @Bean(name = "systemHealthPopulator")
    public SystemHealthPopulator getSystemHealthPopulator(){
        return new SystemHealthPopulator(){

            private Logger logger = LoggerFactory.getLogger(SystemHealthPopulator.class);
            @Override
            protected boolean checkTimeRanges(Long rangeStartTimeStamp, Long rangeEndTimeStamp){
                logger.info("Mock for system health populator invoked. Returning true.");
                return true;
            }
        };
    }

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

    @Bean(name = "ftdUpgradeDataPopulator")
    public FtdUpgradeDataPopulator getFtdUpgradeDataPopulator(){
        return new FtdUpgradeDataPopulator(){

            @Override
            protected String getRelocatedFile(String systemFile){
                return systemFile;
            }

        };
    }

    /**
     * Supplies CloudEventsMockCli where the production configuration supplies CloudEventsPerlCli.
     */
    @Bean
    public CloudEventsCli getCloudEventsCli() { return new CloudEventsMockCli(); }
}
