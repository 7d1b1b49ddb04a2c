/*
 * Under the production profile, this scans the com.cisco.ngfw.onbox packages for components and
 * registers CertEncryptToolPjbComm as the CertEncryptTool bean.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.configurations;

import com.cisco.ngfw.onbox.deploy.sqlite.exporters.CertEncryptTool;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.CertEncryptToolPjbComm;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("production")
public class SnortDeployConfiguration {

    /**
     * The declared return type is the interface, so injection points asking for CertEncryptTool
     * receive this implementation.
     */
    @Bean
    public CertEncryptTool getCertEncryptToolPjbComm() {
        return new CertEncryptToolPjbComm();
    }
}
