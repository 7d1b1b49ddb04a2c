/*
 * After an access policy is created or updated, the SSL policy is exported again through
 * SSLPolicySnortExporter with the caller's database operations. The SSL policy is looked up in the
 * delta-generation context by a fixed UUID rather than read from the access policy. Deletion
 * triggers nothing.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.postdelegates;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.deployment.sqlite.PostSnortExportDelegate;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.SSLPolicySnortExporter;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Re-export SSLPolicy when the created or updated access policy references an SSL policy.
 */
@Component
public class AccessPolicyPostSnortExportDelegate extends PostSnortExportDelegate<AccessPolicy> {

    private final SSLPolicySnortExporter sslPolicySnortExporter;

    @Autowired
    public AccessPolicyPostSnortExportDelegate(SSLPolicySnortExporter sslPolicySnortExporter) {
        this.sslPolicySnortExporter = sslPolicySnortExporter;
    }

    @Override
    public void handlePostCreate(AccessPolicy committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        reExportSSLPolicyIfNeeded(committedEntity, context, dbOperations);
    }

    @Override
    public void handlePostUpdate(AccessPolicy committedEntity, AccessPolicy deployedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        reExportSSLPolicyIfNeeded(committedEntity, context, dbOperations);
    }

    /**
     * Deleting an access policy does not re-export the SSL policy.
     */
    @Override
    public void handlePostDelete(AccessPolicy committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {

    }

    private void reExportSSLPolicyIfNeeded(AccessPolicy committedEntity, DeltaGenContext context, BaseDbOperations dbOperations){
        // Only the presence of a reference is checked. Which SSL policy the access policy
        // references does not affect which one is exported.
        if (committedEntity.getSslPolicy() != null){
            // logger is inherited from PostSnortExportDelegate.
            logger.info("Call SSL Policy exporter on AccessPolicy change");
            // The same fixed UUID is used by the other delegates that re-export the SSL policy, so
            // all of them target one policy object.
            SSLPolicy sslPolicy = context.fetchLatestEntity(SSLPolicy.class,
                    "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f");
            sslPolicySnortExporter.exportEntity(sslPolicy, dbOperations, context);
        }
    }
}
