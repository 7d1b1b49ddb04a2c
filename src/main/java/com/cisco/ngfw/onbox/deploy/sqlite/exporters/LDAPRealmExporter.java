/*
 * Exports an LDAP realm. It first replaces each directory configuration's encryption certificate
 * reference with the entity resolved from the deploy runtime, then passes the realm to the
 * inherited export.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.LDAPRealmEOData;
import com.cisco.ngfw.onbox.deploy.DeployRuntime;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;
import com.cisco.ngfw.onbox.models.LDAPRealm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class LDAPRealmExporter extends ObjectExporterBase<LDAPRealm> {

    @Override
    protected void doExportObject(LDAPRealm configEntity, Connection connection,
            PreparedStatement insertObjectStatement, PreparedStatement insertPolicyStatement,
            PreparedStatement insertRawDataStatement, DeployRuntime deployRuntime) throws SQLException {
        for (DirectoryConfiguration config : configEntity.getDirectoryConfigurations()) {
            if (config.getEncryptionCert() != null) {
                // The result is cast to ExternalCACertificate, so resolution must yield that type
                // or a ClassCastException is thrown.
                ConfigEntity resolvedCert = deployRuntime.resolveFirstLevelReferences(config.getEncryptionCert(), true);
                config.setEncryptionCert((ExternalCACertificate) resolvedCert);
            }
        }
        // This call runs only after every reference is resolved, so the exported data is built
        // from the resolved certificates. The realm's configurations stay modified afterwards.
        super.doExportObject(configEntity, connection, insertObjectStatement, insertPolicyStatement,
                insertRawDataStatement, deployRuntime);
    }

    @Override
    protected String getName(LDAPRealm realm) {
        return realm.getName();
    }

    @Override
    protected Class<?> getEODataClass() {
        return LDAPRealmEOData.class;
    }
}
