/*
 * Imports LDAP realms, assigning a managed realm id to each sanitized entity before it is saved
 * and naming realmId as the feature id field for the managed-id handling.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ConfigImportFailedException;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;
import com.cisco.ngfw.onbox.models.LDAPRealm;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Import handler for LDAPRealm
 *
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class LDAPRealmCfgImportHandler extends IdentityRealmBaseImportHandlerBase<LDAPRealm>
implements ConfigEntityWithManagedIdCfgImportHandler<LDAPRealm> {

    @Override
    public boolean beforeSaveSanitizedEntity(LDAPRealm sanitizedEntity,
            CfgImportContext importContext,
            SqliteDbHandlerBase.EntityRow entityRow)
                    throws ConfigImportFailedException {

        // Assign the managed id (realmId) before the entity is saved
        sanitizeManagedId(sanitizedEntity, importContext);

        // The id is assigned first, so the parent save hook sees the entity with its realmId
        // already set.
        return super.beforeSaveSanitizedEntity(sanitizedEntity, importContext, entityRow);
    }

    @Override
    public void setManagedIdForEntity(LDAPRealm sanitizedEntity, Long newId) {
        // A null id clears realmId; otherwise the Long is narrowed by intValue, so 2147483648
        // would become -2147483648.
        sanitizedEntity.setRealmId(null==newId ? null : newId.intValue());
    }

    /**
     * This is the same key that the base class reads from query results, so both sides use
     * realmId.
     */
    public String getFeatureIdFieldName() {
        return FEATURE_FIELD_REALM_ID;
    }

}
