/*
 * Exports ActiveDirectoryRealm entities through ObjectExporterBase, first replacing each directory
 * configuration's encryption certificate with the entity the deploy runtime resolves for it. The
 * realm is changed in place, so the base export and any later reader of the same object see the
 * resolved certificates. The name and EO data class come from the two small overrides.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ActiveDirectoryRealmEOData;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.ActiveDirectoryRealm;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class ActiveDirectoryRealmExporter extends ObjectExporterBase<ActiveDirectoryRealm> {

    @Override
    protected void doExportObject(ActiveDirectoryRealm configEntity, Connection connection,
                                  PreparedStatement insertObjectStatement, PreparedStatement insertPolicyStatement,
                                  PreparedStatement insertRawDataStatement,
                                  DeployRuntime deployRuntime) throws SQLException {
        // Replace each encryption certificate reference with the resolved entity
        for (DirectoryConfiguration config : configEntity.getDirectoryConfigurations()) {
            // Configurations without a certificate are skipped, and an empty configuration list
            // leaves the realm unchanged before the base export runs.
            if (config.getEncryptionCert() != null) {
                ConfigEntity resolvedCert = deployRuntime.resolveFirstLevelReferences(config.getEncryptionCert(), true);
                // The cast assumes resolution returns an ExternalCACertificate; any other type
                // throws ClassCastException and stops this export.
                config.setEncryptionCert((ExternalCACertificate) resolvedCert);
            }
        }
        super.doExportObject(configEntity, connection, insertObjectStatement, insertPolicyStatement, insertRawDataStatement, deployRuntime);
    }

    @Override
    protected String getName(ActiveDirectoryRealm configEntity) {
        return configEntity.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return ActiveDirectoryRealmEOData.class;
    }
}
