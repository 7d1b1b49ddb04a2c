/*
 * Exports an LDAP realm, but first replaces the given instance with the latest one the deploy
 * context holds for the same uuid. The exported data therefore follows that version, not the
 * object handed in.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.LDAPRealmEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.LDAPRealm;

public class LDAPRealmSnortExporter extends BasePolicyObjectSnortExporter<LDAPRealm> {

    @Override
    protected boolean doExportEntity(LDAPRealm realm, BaseDbOperations baseDbOperations, DeltaGenContext context) {
        realm = context.fetchLatestEntity(LDAPRealm.class, realm.getUuid(), 2);
        return super.doExportEntity(realm, baseDbOperations, context);
    }

    @Override
    protected Class<?> getEODataClass() {
        return LDAPRealmEOData.class;
    }
}
