/*
 * Copies configuration from Neo4j into a sqlite export database for the HA peer, building on the
 * base Neo4j-to-sqlite exporter with HA rules. The insertOneIdEntity override records every
 * IntrusionPolicy written (after replacing each overridden-rule relation's policy reference with
 * an id-only copy) and the uuid of every IntrusionRule written. exportExtraEntities reads those
 * two sets, writes the latest version of each rule that a recorded policy overrides but that was
 * not written yet, then empties both sets, so it finds nothing until policies have passed through
 * insertOneIdEntity. convertEntity chooses a per-class exporter bean by naming convention and
 * falls back to the generic EntityExporter, and getExportObjectMapper supplies the HA Jackson
 * setup.
 */
package com.cisco.ngfw.onbox.backend.services.ha;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jToSqliteExporter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExportDbWriter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExporterBase;
import com.cisco.ngfw.onbox.backend.services.exporter.EntityExporter;
import com.cisco.ngfw.onbox.backend.services.ha.exporter.HAExportSimpleModule;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.DeploymentSchedule;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.GeolocationVersion;
import com.cisco.ngfw.onbox.models.IPSRuleClassification;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.RBACResource;
import com.cisco.ngfw.onbox.models.RBACResourceGroup;
import com.cisco.ngfw.onbox.models.SRUVersion;
import com.cisco.ngfw.onbox.models.SnortVersion;
import com.cisco.ngfw.onbox.models.UpgradeFile;
import com.cisco.ngfw.onbox.models.UserRole;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.facregistration.FirepowerAnalyticsCenter;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentSyncRequest;
import com.cisco.ngfw.onbox.models.sru.models.AbstractIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.helpers.collection.Iterables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean request a fresh instance, so the two tracking sets below are not
 * shared between export runs that obtain their own exporter.
 */
@Component
@Scope("prototype")
public class HaNeo4jToSqliteExporter extends Neo4jToSqliteExporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(HaNeo4jToSqliteExporter.class);
    /**
     * Joined with a class's simple name and the suffix to form an exporter class name, e.g.
     * IntrusionRule gives com.cisco.ngfw.onbox.backend.services.exporter.IntrusionRuleExporter.
     */
    static final String EXPORTER_PACKAGE = "com.cisco.ngfw.onbox.backend.services.exporter.";
    static final String EXPORTER_SUFFIX = "Exporter";

    @Autowired
    protected EntityExporter entityExporter;

    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * Uuids of IntrusionRules written through insertOneIdEntity; rules written by
     * exportExtraEntities are not added because that path calls the superclass method directly.
     */
    private Set<String> allIntrusionRuleUuidsExported = new HashSet<>();
    /**
     * Policies as reloaded by populateAny, with their overridden-rule relations already rewritten;
     * emptied at the end of exportExtraEntities.
     */
    private Set<IntrusionPolicy> allIntrusionPoliciesExported = new HashSet<>();

    @Autowired
    protected EntityRepository entityRepository;

    /**
     * Builds a new ArrayList on every call, so a caller may add or remove classes without changing
     * what the next caller receives.
     */
    public static List<Class> getSkipExportManagementEntityClassesImpl() {
        return new ArrayList<>(Arrays.asList(
                ManagementIP.class,
                JobHistoryEntity.class,
                JobExecutionImmediate.class,
                DeploymentStatus.class,
                DeploymentInfo.class,
                DeploymentSchedule.class,
                SmartAgentConnection.class,
                SmartAgentStatus.class,
                SmartAgentSyncRequest.class,
                RBACResource.class,
                RBACResourceGroup.class,
                UserRole.class,
                UpgradeFile.class,
                ArchivedBackup.class,
                CloudEnrollment.class,
                FirepowerAnalyticsCenter.class
        ));
    }

    /**
     * Also a fresh mutable list per call; these config types are left out of the HA export.
     */
    public static List<Class> getSkipExportConfigEntityClassesImpl() {
        return new ArrayList<>(Arrays.asList(
                SnortVersion.class,
                FlowBit.class,
                IPSRuleClassification.class,
                SRUVersion.class,
                SRUIntrusionPolicy.class,
                IntrusionRule.class,
                HAConfiguration.class,
                GeolocationVersion.class   // should not be exported, or even exist in sqlite db
        ));
    }

    /*
     * Exports all intrusion rules that are referred to by previously exported intrusion policies
     * and have not been exported yet.
     */
    protected int exportExtraEntities(SqliteExportDbWriter sqliteWriter,
                                      ObjectMapper objectMapper,
                                      boolean isDeltaExport,
                                      RepositoryParam exporterParam,
                                      Map<String, Integer> typeIndexMap,
                                      SqliteExporterBase.EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException {
        int count = 0;
        LOGGER.info("exportExtraEntities() - Starts, number of exported IntrusionPolicy is {}, " +
                "number of IntrusionRule already exported is {}",
                allIntrusionPoliciesExported.size(),
                allIntrusionRuleUuidsExported.size());

        // This early return skips the reset at the end, so allIntrusionRuleUuidsExported keeps its
        // contents when no policy was recorded.
        if (allIntrusionPoliciesExported.isEmpty()) {
            return 0;
        }

        // A set, so a rule overridden by several policies is requested once: if policies A and B
        // both override rule r1 and r1 was not written, the set holds just r1's uuid.
        Set<String> ruleUuidsToExport = new HashSet<>();
        for (IntrusionPolicy p : allIntrusionPoliciesExported) {
            if (p.getOverriddenRules() != null && !p.getOverriddenRules().isEmpty()) {
                for (IntrusionRuleRelation rel : p.getOverriddenRules()) {
                    // Relations with no rule are skipped, as are rules already written during the
                    // main pass.
                    if (rel.getRule() != null && !allIntrusionRuleUuidsExported.contains(rel.getRule().getUuid())) {
                        ruleUuidsToExport.add(rel.getRule().getUuid());
                    }
                }
            }
        }

        // With an empty uuid set the query's IN clause matches no node, so the iterator is empty
        // and count stays 0.
        Iterator<IntrusionRule> it = getLatestIntrusionRulesByUuids(ruleUuidsToExport);

        while (it.hasNext()) {
            // Calls the superclass directly, bypassing this class's override, so these rules get
            // no policy handling and are not added to the rule set; each is written with action
            // EDIT and state DEPLOYING, and the returned counts are summed.
            count += super.insertOneIdEntity(it.next(), ActionType.EDIT.name(), ObjectState.DEPLOYING.name(),
                    sqliteWriter, objectMapper, isDeltaExport, exporterParam, typeIndexMap, instanceRefMaps);
        }

        // Fresh sets so a later export on the same instance starts with no recorded policies or
        // rules.
        allIntrusionRuleUuidsExported = new HashSet<>();
        allIntrusionPoliciesExported = new HashSet<>();
        LOGGER.info("exportExtraEntities() - Ends, number of extra IntrusionRules exported is {}", count);
        return count;
    }

    // Loads the latest versions (nodes without a successor) of the intrusion rules with the given uuids
    protected Iterator<IntrusionRule> getLatestIntrusionRulesByUuids(Set<String> intrusionRuleUuids) {
        // The label is the simple class name; a node with no incoming PREDECESSOR edge is the
        // newest in its version chain, and the uuid list is bound as the uuids parameter.
        String query = String.format("MATCH (n:%s) " +
                    "WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND " +
                    "(n.uuid IN {uuids})) " +
                    "RETURN ID(n)",
                IntrusionRule.class.getSimpleName());

        Map<String, Object> map = new HashMap<>(1);
        map.put("uuids", intrusionRuleUuids);

        // ngfwTemplate, configurationEntityRepository and repositoryParam are not declared here
        // and come from the superclass.
        Iterable<Long> result = ngfwTemplate.query(Long.class, query, map);
        List<Long> nodeIds = Iterables.asList(result);
        // Loads the full objects and their references for the matched node ids using the inherited
        // repositoryParam, not the exporterParam passed to exportExtraEntities.
        return configurationEntityRepository.getObjsAndRefsByIds(IntrusionRule.class, nodeIds, repositoryParam)
                .iterator();
    }

    @Override
    protected int insertOneIdEntity(IdEntity idEntity,
                                    String action, String state,
                                    SqliteExportDbWriter sqliteWriter,
                                    ObjectMapper objectMapper,
                                    boolean isDeltaExport,
                                    RepositoryParam exporterParam,
                                    Map<String, Integer> typeIndexMap,
                                    SqliteExporterBase.EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException {
        if (idEntity instanceof IntrusionPolicy) {
            // Replace the policy referenced by each overridden rule with a fresh object carrying only its ids.
            IntrusionPolicy dbPolicy = (IntrusionPolicy)entityRepository.populateAny(idEntity);
            if (dbPolicy.getOverriddenRules() != null) {
                for (IntrusionRuleRelation rel : dbPolicy.getOverriddenRules()) {
                    AbstractIntrusionPolicy thisIps;
                    try {
                        // Instantiates the runtime class of the referenced policy through its
                        // no-argument constructor; either reflective failure is logged and turned
                        // into the EXPORT.exportFail application error.
                        thisIps = rel.getIpsPolicy().getClass().newInstance();
                    } catch (InstantiationException | IllegalAccessException e) {
                        LOGGER.error("Error creating IntrusionPolicy object", e);
                        // surface as export failure
                        throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
                    }
                    // Always overwrite the possible previous IntrusionPolicy object.
                    rel.getIpsPolicy().copyIdsToTarget(thisIps);
                    rel.setIpsPolicy(thisIps);
                }
            }
            // The populated, rewritten policy is both recorded here and the object passed on to
            // the superclass for writing.
            allIntrusionPoliciesExported.add(dbPolicy);
            idEntity = dbPolicy;
        }
        int count = super.insertOneIdEntity(idEntity,
                action, state,
                sqliteWriter,
                objectMapper,
                isDeltaExport,
                exporterParam,
                typeIndexMap,
                instanceRefMaps);
        // Reached only after the superclass call returns, so a rule whose write throws is not
        // recorded.
        if (idEntity instanceof IntrusionRule) {
            // Remember exported rules so exportExtraEntities() does not export them again.
            allIntrusionRuleUuidsExported.add(idEntity.getUuid());
        }
        return count;
    }

    /**
     * Hooks for the base exporter that delegate to the static lists, which stay reachable without
     * an instance.
     */
    protected List<Class> getSkipExportManagementEntityClasses() {
        return getSkipExportManagementEntityClassesImpl();
    }

    protected List<Class> getSkipExportConfigEntityClasses() {
        return getSkipExportConfigEntityClassesImpl();
    }

    protected <S extends IdEntity> String convertEntity(Class<S> entityClass,
                                                        ObjectMapper objectMapper,
                                                        IdEntity entity, String exportVersion,
                                                        RepositoryParam exporterParam) throws NGFWApplicationException {
        // Example: entityClass FirewallRule yields the fully qualified name ending in
        // FirewallRuleExporter.
        String exporterName = EXPORTER_PACKAGE + entityClass.getSimpleName() + EXPORTER_SUFFIX;
        try {
            // Class.forName throws ClassNotFoundException when no class has that name, which
            // selects the generic exporter; if the class exists but Spring has no bean for it,
            // getBean's exception is not caught here.
            EntityExporter exporter = (EntityExporter)applicationContext.getBean(Class.forName(exporterName));

            return exporter.export(entityClass, objectMapper, exportVersion, entity, exporterParam);
        } catch (ClassNotFoundException ce) {
            return entityExporter.export(entityClass, objectMapper, exportVersion, entity, exporterParam);
        }
    }

    public ObjectMapper getExportObjectMapper() {
        // A new mapper per call, so adding the HA module and the introspector below affects no
        // other mapper.
        ObjectMapper objectMapper = new ObjectMapper();

        objectMapper.registerModule(new HAExportSimpleModule());

        objectMapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
            @Override
            protected boolean _isIgnorable(Annotated a) {
                // Only a member named getEoType, in any letter case, is reported as ignorable;
                // every other member returns false instead of deferring to the superclass, so this
                // check reports no other member as ignorable, including ones marked with Jackson's
                // ignore annotation.
                if(a.getName().equalsIgnoreCase(("getEoType"))) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        return objectMapper;
    }
}
