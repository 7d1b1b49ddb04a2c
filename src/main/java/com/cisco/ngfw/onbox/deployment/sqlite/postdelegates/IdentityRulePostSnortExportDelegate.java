/*
 * Re-exports the SSL policy to the Snort database when a created, updated or deleted identity rule
 * needs an SSL rule, as decided by SSLPolicyEOData.shouldAddSslRule. Create and delete test only
 * the committed rule. Update tests both the rule as it was before the operation, taken from the
 * context, and the committed rule. Each export fetches the SSL policy by a fixed UUID from the
 * delta-generation context and writes it through SSLPolicySnortExporter with the caller's database
 * operations.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.postdelegates;

import com.cisco.ngfw.onbox.backend.models.deployment.SSLPolicyEOData;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.deployment.sqlite.PostSnortExportDelegate;
import com.cisco.ngfw.onbox.deployment.sqlite.exporters.SSLPolicySnortExporter;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Delegate Identity rule create, update and delete operations.
 * If an identity rule that needs an SSL rule was created, changed or removed,
 * the SSL policy is exported.
 */
@Component
public class IdentityRulePostSnortExportDelegate extends PostSnortExportDelegate<IdentityRule> {

    private final SSLPolicySnortExporter sslPolicySnortExporter;

    @Autowired
    public IdentityRulePostSnortExportDelegate(SSLPolicySnortExporter sslPolicySnortExporter) {
        this.sslPolicySnortExporter = sslPolicySnortExporter;
    }

    @Override
    public void handlePostCreate(IdentityRule committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        if (SSLPolicyEOData.shouldAddSslRule(committedEntity)) {
            logger.info("Call SSL Policy exporter on active Identity rule creation");
            exportSslPolicy(context, dbOperations);
        }
    }

    @Override
    public void handlePostUpdate(IdentityRule committedEntity, IdentityRule deployedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        // The earlier state comes from the context rather than the deployedEntity parameter and is
        // cast to IdentityRule. An entity of another type would throw ClassCastException here.
        Optional<IdentityRule> ruleBeforeUpdate = context.getEntityBeforeOperation().map(IdentityRule.class::cast);
        // With no entity recorded before the operation, the earlier state counts as not needing an
        // SSL rule.
        boolean needSslRuleForPrevious = ruleBeforeUpdate.map(SSLPolicyEOData::shouldAddSslRule).orElse(Boolean.FALSE);
        boolean needSslRuleForUpdated = SSLPolicyEOData.shouldAddSslRule(committedEntity);
        // Either side needing the rule is enough. For example, earlier true and updated false
        // still exports, so a rule that stopped needing an SSL rule still causes a re-export. Only
        // when both are false is the export skipped.
        if (needSslRuleForPrevious || needSslRuleForUpdated) {
            logger.info("Call SSL Policy exporter on Identity rule change");
            exportSslPolicy(context, dbOperations);
        }
    }

    @Override
    public void handlePostDelete(IdentityRule committedEntity, CrudDeltaGenContext context, BaseDbOperations dbOperations) {
        // Only the deleted rule's own state is checked. If it did not need an SSL rule, the SSL
        // policy is left untouched.
        boolean ruleWasAdded = SSLPolicyEOData.shouldAddSslRule(committedEntity);
        if (ruleWasAdded) {
            logger.info("Call SSL Policy exporter on active Identity rule deletion");
            exportSslPolicy(context, dbOperations);
        }
    }

    private void exportSslPolicy(DeltaGenContext context, BaseDbOperations dbOperations) {
        // The fetched policy goes straight to the exporter; the same fixed UUID is used by the
        // access policy and application filter delegates.
        SSLPolicy sslPolicy = context.fetchLatestEntity(SSLPolicy.class,
                "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f");
        sslPolicySnortExporter.exportEntity(sslPolicy, dbOperations, context);
    }
}
