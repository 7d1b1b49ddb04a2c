/*
 * Re-exports the SSL policy to the Snort database whenever an application filter is updated,
 * whatever changed. The create and delete hooks do nothing. The policy is looked up in the
 * delta-generation context by a fixed UUID and written through SSLPolicySnortExporter using the
 * caller's database operations.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.postdelegates;

import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.deployment.sqlite.PostSnortExportDelegate;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.SSLPolicySnortExporter;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplicationFilterPostSnortExportDelegate extends PostSnortExportDelegate<ApplicationFilter> {

    private final static Logger LOGGER = LoggerFactory.getLogger(ApplicationFilterPostSnortExportDelegate.class);

    private final SSLPolicySnortExporter sslPolicySnortExporter;

    @Autowired
    public ApplicationFilterPostSnortExportDelegate(SSLPolicySnortExporter sslPolicySnortExporter) {
        this.sslPolicySnortExporter = sslPolicySnortExporter;
    }

    @Override
    public void handlePostCreate(ApplicationFilter committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        // SSL policy is not re-exported on application filter creation
    }

    @Override
    public void handlePostUpdate(ApplicationFilter committedEntity,
                                 ApplicationFilter deployedEntity,
                                 CrudDeltaGenContext context,
                                 BaseDbOperations dbOperations) {
        LOGGER.info("Re-exporting SSL policy after an update of an application filter.");
        // The UUID matches the one used by the access policy and identity rule delegates, so every
        // re-export writes the same SSL policy.
        SSLPolicy sslPolicy = context.fetchLatestEntity(SSLPolicy.class,
                "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f");
        // This runs on every update, with no check of whether the filter is used by any SSL rule.
        sslPolicySnortExporter.exportEntity(sslPolicy, dbOperations, context);
    }

    @Override
    public void handlePostDelete(ApplicationFilter committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        // SSL policy is not re-exported on application filter deletion
    }
}
