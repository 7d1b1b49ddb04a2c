/*
 * Builds the JSON export of an SSLPolicy. serializeEntityToJson gathers several parts and wraps
 * them in SSLPolicyWrapper for the base serializer: the IdentityRules of the access policy's
 * identity policy with network references resolved, the default internal CA certificate, the
 * object map rows for the policy's UUID, and the stored JSON of the SSL rules. Under a CRUD
 * context it first compares the policy with its state before the operation. It then re-exports,
 * through SSLRuleSnortExporter, the rules whose stored data depends on a changed certificate. That
 * runs before the ssl_rule table is read, so rewritten rows are the ones read back.
 */
package com.cisco.ngfw.onbox.deployment.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.ContainedCrudIterable;
import com.cisco.ngfw.onbox.backend.models.deployment.SSLPolicySnortEOData;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.CrudDeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.DeltaGenContext;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.deploy.sqlite.exporters.PolicyExporterBase;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.AccessPolicy;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.IdentityRule;
import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;
import com.cisco.ngfw.onbox.models.ssl.SSLRule;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

@Component
public class SSLPolicySnortExporter extends BasePolicyObjectSnortExporter<SSLPolicy> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLPolicySnortExporter.class);

    /**
     * Used to iterate the IdentityRules of the identity policy and the SSLRules of this policy,
     * and to list the UUIDs of contained rules in policy order.
     */
    private final ContainerEntityRepository containerEntityRepository;
    private final SnortDbOperations snortDbOperations;
    private final SSLRuleSnortExporter sslRuleSnortExporter;

    /**
     * Reads every row of ssl_rule rather than only the rules of one policy; fetchEODataForSSLRules
     * then orders the rows by the policy's contained rule UUIDs.
     */
    static final String SELECT_SSL_RULES_SQL = "SELECT uuid, data FROM ssl_rule";

    @Autowired
    public SSLPolicySnortExporter(
            @Lazy
            ContainerEntityRepository containerEntityRepository,
            SnortDbOperations snortDbOperations,
            SSLRuleSnortExporter sslRuleSnortExporter) {
        this.containerEntityRepository = containerEntityRepository;
        this.snortDbOperations = snortDbOperations;
        this.sslRuleSnortExporter = sslRuleSnortExporter;
    }

    @Override
    protected String serializeEntityToJson(SSLPolicy sslPolicy, DeltaGenContext context) {
        // The access policy is looked up by a fixed UUID and may be absent, which the null check
        // below handles.
        AccessPolicy accessPolicy = context.fetchLatestEntity(AccessPolicy.class,
                "c78e66bc-cb57-43fe-bcbf-96b79b3475b3");

        List<IdentityRule> resolvedIdentityRules = new ArrayList<>();

        // If there is no Identity policy, then there will not be any IdentityRules
        if (accessPolicy != null && accessPolicy.getIdentityPolicy() != null) {
            Iterable<IdentityRule> identityRules = new ContainedCrudIterable<>(containerEntityRepository,
                    accessPolicy.getIdentityPolicy());

            // Network references are replaced on the rule objects returned by the iterable. When
            // there is no access policy or identity policy, the list stays empty and is still
            // serialized.
            identityRules.forEach((ir) -> {
                ir.setSourceNetworks(resolveNetworkReferences(ir.getSourceNetworks(), context));
                ir.setDestinationNetworks(resolveNetworkReferences(ir.getDestinationNetworks(), context));
                // Add rule to list
                resolvedIdentityRules.add(ir);
            });
        }

        InternalCACertificate defaultInternalCACert = context.fetchLatestEntity(InternalCACertificate.class,
                "b60f40b1-de7d-11e6-95cc-8df03525963b");

        // Only a CrudDeltaGenContext carries the entity as it was before the operation, so any
        // other context skips the certificate comparison and rule re-export.
        if (context instanceof CrudDeltaGenContext) {
            exportSSLRulesIfCertificatesWereUpdated(sslPolicy, (CrudDeltaGenContext) context);
        }

        List<JsonNode> sslRules = fetchEODataForSSLRules(sslPolicy, context);

        // Object map rows are queried for this one policy UUID only.
        List<PolicyExporterBase.ObjectInfo> objectInfos = queryObjectMapTables(Collections.singletonList(sslPolicy.getUuid()), snortDbOperations);
        SSLPolicyWrapper wrapper = new SSLPolicyWrapper(sslPolicy, objectInfos, resolvedIdentityRules,
                defaultInternalCACert, sslRules);
        return super.serializeObjectToJson(wrapper);
    }

    /**
     * Nothing happens when there is no prior entity or it is not an SSLPolicy, as when no earlier
     * state is recorded. Both flags are computed before the test because both are passed on to
     * pick the rule actions.
     */
    private void exportSSLRulesIfCertificatesWereUpdated(SSLPolicy newSSLPolicy, CrudDeltaGenContext crudDeltaGenContext) {
        Optional<SSLPolicy> beforeSslPolicyEntity = crudDeltaGenContext.getEntityBeforeOperation()
                .filter(item -> item instanceof SSLPolicy).map(SSLPolicy.class::cast);
        if (beforeSslPolicyEntity.isPresent()) {
            SSLPolicy oldSslPolicy = beforeSslPolicyEntity.get();
            boolean isDecryptionCACertificateUpdated = isDecryptionCertificateUpdated(newSSLPolicy, oldSslPolicy);
            boolean areInternalCertificatesUpdated = areInternalCertificatesUpdated(newSSLPolicy, oldSslPolicy);
            if (isDecryptionCACertificateUpdated || areInternalCertificatesUpdated) {
              runSSLRuleExporterForSSLRulesWithSuitableRuleAction(newSSLPolicy, crudDeltaGenContext,
                      isDecryptionCACertificateUpdated, areInternalCertificatesUpdated);
            }
        }
    }

    /**
     * Re-exports only the rules whose action depends on a changed certificate. DECRYPT_KNOWN_KEY
     * rules are re-exported when the internal certificates changed, and DECRYPT_RE_SIGN rules when
     * the decryption CA changed. For example, if only the decryption CA changed, only
     * DECRYPT_RE_SIGN rules are re-exported. Rules with other actions are never re-exported here.
     */
    private void runSSLRuleExporterForSSLRulesWithSuitableRuleAction(SSLPolicy newSSLPolicy,
                                                                     DeltaGenContext context,
                                                                     boolean isDecryptionCACertificateUpdated,
                                                                     boolean areInternalCertificatesUpdated) {
        Iterable<SSLRule> sslRulesObjects = new ContainedCrudIterable<>(containerEntityRepository, newSSLPolicy);
        for (SSLRule rule : sslRulesObjects) {
          SSLRule.SSLRuleAction ruleAction = rule.getRuleAction();
          boolean isDKKRuleAction = ruleAction.equals(SSLRule.SSLRuleAction.DECRYPT_KNOWN_KEY);
          boolean isDRSRuleAction = ruleAction.equals(SSLRule.SSLRuleAction.DECRYPT_RE_SIGN);
          if ((isDKKRuleAction && areInternalCertificatesUpdated) || (isDRSRuleAction && isDecryptionCACertificateUpdated)) {
              LOGGER.info("Execute sslRuleSnortExporter for {} SSLRule because {} field was updated in the SSLPolicy",
                      rule.getUuid(), areInternalCertificatesUpdated ?
                              "internalCertificates" : "decryptionCACertificate");
              // The rule is written with this exporter's snortDbOperations and the same context,
              // so it sees the same latest entities as the policy export.
              sslRuleSnortExporter.exportEntity(rule, snortDbOperations, context);
          }
      }
    }

    /**
     * The decryption CA counts as changed in three cases: null to a certificate, a certificate to
     * null, or certificate A to certificate B. Null to null is not a change. The same UUID on both
     * sides is not a change even if other certificate fields differ.
     */
    private boolean isDecryptionCertificateUpdated(SSLPolicy newSSLPolicy, SSLPolicy oldSslPolicy) {
        InternalCACertificate oldDecryptionCACertificate = oldSslPolicy.getDecryptionCACertificate();
        InternalCACertificate newDecryptionCACertificate = newSSLPolicy.getDecryptionCACertificate();

        boolean isOldDecryptionCACertificateExist = Objects.nonNull(oldDecryptionCACertificate);
        boolean isNewDecryptionCACertificateExist = Objects.nonNull(newDecryptionCACertificate);

        // Updated when a certificate was added or removed, or when it was replaced by another one
        return (isOldDecryptionCACertificateExist != isNewDecryptionCACertificateExist) ||
                (isOldDecryptionCACertificateExist &&
                !newDecryptionCACertificate.getUuid().equals(oldDecryptionCACertificate.getUuid()));
    }

    /**
     * Compares UUID sets, so order and object identity are ignored. {A,B} against {B,A} is
     * unchanged, while {A} against {A,C} is changed. Both sets are streamed directly, so neither
     * policy may return null here.
     */
    private boolean areInternalCertificatesUpdated(SSLPolicy newSSLPolicy, SSLPolicy oldSslPolicy) {
        SortedSet<InternalCertificateBase> oldInternalCertificates = oldSslPolicy.getInternalCertificates();
        SortedSet<InternalCertificateBase> newInternalCertificates = newSSLPolicy.getInternalCertificates();
        Set<String> oldCertificateUuids = oldInternalCertificates.stream().map(IdEntity::getUuid).collect(Collectors.toSet());
        Set<String> newCertificateUuids = newInternalCertificates.stream().map(IdEntity::getUuid).collect(Collectors.toSet());
        return !oldCertificateUuids.equals(newCertificateUuids);
    }

    /**
     * Each row pairs the stored UUID string with its parsed JSON. Keeping the data as a JsonNode
     * makes it nest as JSON inside the policy output rather than appear as a quoted string.
     */
    private List<JsonNode> fetchEODataForSSLRules(SSLPolicy sslPolicy, DeltaGenContext context) {
        RowMapper<Pair<String, JsonNode>> sslRuleRowMapper = (rs, rowNum) -> {
            try {
                return new ImmutablePair<>(rs.getString("uuid"), objectMapper.readTree(rs.getString("data")));
            } catch (IOException e) {
                LOGGER.error("Failed to parse JSON representation of SSLRuleEOData for SSLRule: "
                        + rs.getString("uuid"), e);
                // sneakyThrow throws by itself; the throw keyword only satisfies the compiler,
                // since the method's RuntimeException return type is never produced.
                throw sneakyThrow(new ApplicationException("GENERAL.unknownError"));
            }
        };
        List<Pair<String, JsonNode>> sslRules =
                snortDbOperations.getTemplate().query(SELECT_SSL_RULES_SQL, sslRuleRowMapper);

        // We need to order this map with the key from SSLPolicy
        List<String> sslRuleUuids = containerEntityRepository.getContainedUuids(sslPolicy, context.getParam());
        // Each row sorts by the position of its UUID in the policy's contained list, after
        // converting it back from SQLite form. For example, with contained [B, A] and rows [A, B],
        // the indexes are 1 and 0, so the output is B then A. A row whose UUID is not in the list
        // gets index -1 and sorts ahead of all others.
        return sslRules.stream()
            .sorted(Comparator.comparingInt(p ->
                        sslRuleUuids.indexOf(UUIDUtils.fromSqliteUuidString(p.getKey()))
            ))
            .map(Pair::getValue)
            .collect(Collectors.toList());
    }

    /**
     * Holds the parts of the policy export; its getters name the properties that the serialized
     * JSON carries.
     */
    private static class SSLPolicyWrapper {
        private SSLPolicy sslPolicy;
        private List<PolicyExporterBase.ObjectInfo> objectInfo;
        private Iterable<IdentityRule> identityRules;
        private InternalCACertificate defaultInternalCACertificate;
        private List<JsonNode> sslRules;

        SSLPolicyWrapper(SSLPolicy sslPolicy, List<PolicyExporterBase.ObjectInfo> objectInfo, Iterable<IdentityRule> identityRules,
                         InternalCACertificate defaultInternalCACertificate, List<JsonNode> sslRules) {
            this.sslPolicy = sslPolicy;
            this.objectInfo = objectInfo;
            this.identityRules = identityRules;
            this.defaultInternalCACertificate = defaultInternalCACertificate;
            this.sslRules = sslRules;
        }

        public SSLPolicy getSslPolicy() {
            return sslPolicy;
        }

        public List<PolicyExporterBase.ObjectInfo> getObjectInfo() {
            return objectInfo;
        }

        public Iterable<IdentityRule> getIdentityRules() {
            return identityRules;
        }

        public void setIdentityRules(Iterable<IdentityRule> identityRules) {
            this.identityRules = identityRules;
        }

        public InternalCACertificate getDefaultInternalCACertificate() {
            return defaultInternalCACertificate;
        }

        public void setDefaultInternalCACertificate(InternalCACertificate defaultInternalCACertificate) {
            this.defaultInternalCACertificate = defaultInternalCACertificate;
        }

        public List<JsonNode> getSslRules() {
            return sslRules;
        }
    }

    /**
     * The same description is returned for every SSLPolicy, whatever its content.
     */
    @Override
    protected String getDescription(SSLPolicy configEntity) {
        return "Default SSLPolicy";
    }

    protected Class<?> getEODataClass() {
        return SSLPolicySnortEOData.class;
    }

    // Rethrows a checked exception from a lambda that cannot declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so this cast does no check and the original Throwable is thrown
        // unchanged.
        throw (T) thrown;
    }
}
