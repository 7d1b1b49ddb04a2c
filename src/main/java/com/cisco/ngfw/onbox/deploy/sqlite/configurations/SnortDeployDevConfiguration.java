package com.cisco.ngfw.onbox.deploy.sqlite.configurations;

import com.cisco.ngfw.onbox.deploy.sqlite.SqliteDataExporterMock;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.CertEncryptTool;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.CertEncryptToolMock;
import com.cisco.ngfw.onbox.snortdeployutil.SqliteDataExporter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile({"dev", "cloudmgr"})
public class SnortDeployDevConfiguration {

    // Declared as SqliteDataExporter, so code that injects the exporter gets the mock, which fills
    // the file through the two populators.
    @Bean
    public SqliteDataExporter getSqliteDataExporter() {
        return new SqliteDataExporterMock();
    }

    // Takes the place that CertEncryptToolPjbComm fills under the production profile.
    @Bean
    public CertEncryptTool getCertEncryptToolMock() {
        return new CertEncryptToolMock();
    }
}
