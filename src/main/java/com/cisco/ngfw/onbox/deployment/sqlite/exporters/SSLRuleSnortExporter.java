/*
 * Exports each SSLRule as one row of the ssl_rule table, keyed by UUID in SQLite export form.
 * serializeEntityToJson reloads the latest rule and resolves a deep copy's network references,
 * application filters and URL categories. It then stores the copy in SSLRuleEOData with the SSL
 * policy's decryption CA certificate and internal certificates. Because those certificates are
 * copied into each rule row, SSLPolicySnortExporter re-runs this exporter for affected rules when
 * they change.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.SSLRuleEOData;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.BaseDbOperations;
import com.cisco.ngfw.onbox.models.Application;
import com.cisco.ngfw.onbox.models.ApplicationFilter;
import com.cisco.ngfw.onbox.models.EmbeddedAppFilter;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Collections;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.SerializationUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Component;

/**
 * Handles exporting of {@link SSLRule} object to snort
 *
 */
@Component
public class SSLRuleSnortExporter extends BasePolicyObjectSnortExporter<SSLRule> {

    /**
     * INSERT OR REPLACE makes a repeated export of the same rule overwrite its row wherever the
     * uuid collides on a unique key, instead of failing.
     */
    private static final String INSERT_SSL_RULE_SQL = "INSERT OR REPLACE INTO ssl_rule (uuid, data) VALUES (?, ?)";
    private static final String DELETE_SSL_RULE_SQL = "DELETE FROM ssl_rule where uuid = ?";

    @Override
    protected void insertEOData(SSLRule sslRule, String jsonData, BaseDbOperations baseDbOperations) throws DataAccessException {
        // The same SQLite export form is converted back with fromSqliteUuidString when
        // SSLPolicySnortExporter orders these rows.
        String uuid = UUIDUtils.toStringForSqliteExport(sslRule.getUuid());
        baseDbOperations.getTemplate().update(INSERT_SSL_RULE_SQL, new Object[]{uuid, jsonData});
    }

    @Override
    protected void removeEOData(String entityUUID, Class configEntityClass, BaseDbOperations baseDbOperations) throws DataAccessException {
        // entityUUID is bound as given, with no conversion, so it matches a row only if it is
        // already in the stored form.
        baseDbOperations.getTemplate().update(DELETE_SSL_RULE_SQL, new Object[]{entityUUID});
    }

    @Override
    protected String serializeEntityToJson(SSLRule sslRule, DeltaGenContext context) {

        SSLRule sslRuleClone = resolveSSLRule(sslRule, context);

        // update URL reputation of the URL categories of SSL rule
        updateSSLRule(sslRuleClone, context);

        // The policy is fetched by a fixed UUID, and its certificates are embedded in every rule's
        // data.
        SSLPolicy sslPolicy = context.fetchLatestEntity(SSLPolicy.class, "7fca1e3e-a98c-11e5-bf7f-feff819cdc9f");
        SSLRuleEOData sslRuleEOData = new SSLRuleEOData(sslRuleClone, sslPolicy.getDecryptionCACertificate(),
                sslPolicy.getInternalCertificates());
        try {
            return objectWriter.writeValueAsString(sslRuleEOData);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The passed rule only supplies the UUID; its latest version is fetched and deep-copied by
     * Java serialization. Resolving references on the copy therefore leaves the fetched entity
     * unchanged.
     */
    private SSLRule resolveSSLRule(SSLRule sslRule, DeltaGenContext context) {
        // get the latest SSLRule object and work on a copy of it
        sslRule = context.fetchLatestEntity(SSLRule.class, sslRule.getUuid());

        SSLRule sslRuleClone = (SSLRule) SerializationUtils.clone(sslRule);
        sslRuleClone.setSourceNetworks(resolveNetworkReferences(sslRuleClone.getSourceNetworks(), context));
        sslRuleClone.setDestinationNetworks(resolveNetworkReferences(sslRuleClone.getDestinationNetworks(), context));

        if (sslRuleClone.getEmbeddedAppFilter() != null)
            resolveEmbeddedAppFilter(sslRuleClone.getEmbeddedAppFilter(), context);
        return sslRuleClone;

    }

    protected Class<?> getEODataClass() {
        return SSLRuleEOData.class;
    }

    /**
     * Each filter and application is replaced by its latest version. The results are collected
     * into a TreeSet, so order follows natural ordering and elements that compare equal collapse
     * into one.
     */
    private void resolveEmbeddedAppFilter(EmbeddedAppFilter embeddedAppFilter, DeltaGenContext context) {
        if (embeddedAppFilter.getApplicationFilters() != null) {
            SortedSet<ApplicationFilter> resolvedApplicationFilters = embeddedAppFilter
                    .getApplicationFilters()
                    .stream()
                    .map(filter -> context.fetchLatestEntity(ApplicationFilter.class, filter.getUuid(), 2))
                    .collect(Collectors.toCollection(TreeSet::new));
            embeddedAppFilter.setApplicationFilters(resolvedApplicationFilters);
        }

        if (embeddedAppFilter.getApplications() != null) {
            SortedSet<Application> resolvedApplications = embeddedAppFilter
                    .getApplications()
                    .stream()
                    .map(application -> context.fetchLatestEntity(Application.class, application.getUuid(), 2))
                    .collect(Collectors.toCollection(TreeSet::new));
            embeddedAppFilter.setApplications(resolvedApplications);
        }
    }

    /**
     * A null or empty URL category list makes this a no-op.
     */
    private void updateSSLRule(SSLRule sslRule, DeltaGenContext context) {
        // update URL reputation of the URL categories of sslRule
        Optional.of(sslRule)
                .map(SSLRule::getUrlCategories)
                .filter(CollectionUtils::isNotEmpty)
                .orElse(Collections.emptyList())
                .forEach(urlCategoryMatcher -> updateURLReputation(urlCategoryMatcher, context));
    }
}
