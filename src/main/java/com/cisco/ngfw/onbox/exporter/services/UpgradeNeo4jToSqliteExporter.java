/*
 * Customises the Neo4j-to-SQLite export for upgrades so that only DEPLOYED config entities are
 * exported, and the RBAC resources, resource groups and user roles are left out. With Snort 3 on,
 * no further classes are skipped. Otherwise intrusion rules, SRU intrusion policies and flow bits
 * are skipped, and only the rules that exported intrusion policies override are added back.
 * insertOneIdEntity records each intrusion policy and intrusion rule it exports in two sets.
 * exportExtraEntities then reads those sets to find the overridden rules not yet written, exports
 * their latest versions and clears the sets, so it must run after the main entity pass.
 */
package com.cisco.ngfw.onbox.exporter.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jToSqliteExporter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExportDbWriter;
import com.cisco.ngfw.onbox.backend.services.configdb.SqliteExporterBase;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.RBACResource;
import com.cisco.ngfw.onbox.models.RBACResourceGroup;
import com.cisco.ngfw.onbox.models.UserRole;
import com.cisco.ngfw.onbox.models.sru.models.AbstractIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.FlowBit;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.models.SRUIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.databind.ObjectMapper;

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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Service managing upgrade to sqlite export
 */
@Component
@Scope(value = "prototype")
public class UpgradeNeo4jToSqliteExporter extends Neo4jToSqliteExporter{
    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeNeo4jToSqliteExporter.class);
    /**
     * UUIDs of intrusion rules already written through insertOneIdEntity; exportExtraEntities
     * reads them and then resets them.
     */
    private Set<String> allIntrusionRuleUuidsExported = new HashSet<>();
    /**
     * Populated intrusion policies written during the main pass; exportExtraEntities reads their
     * overridden rules.
     */
    private Set<IntrusionPolicy> allIntrusionPoliciesExported = new HashSet<>();
    @Autowired
    protected EntityRepository entityRepository;
    @Autowired
    protected SnortRepository snortRepository;

    @Override
    protected int exportExtraEntities(SqliteExportDbWriter sqliteWriter, ObjectMapper objectMapper, boolean isDeltaExport, RepositoryParam exporterParam, Map<String, Integer> typeIndexMap, SqliteExporterBase.EntityInstanceRefMaps instanceRefMaps) throws NGFWApplicationException, SQLException {
        // Under Snort 3 no intrusion classes are skipped, so no extra rules are needed and nothing
        // is added.
        if (snortRepository.isSnort3Enabled()) {
            return 0;
        }
        int count = 0;
        LOGGER.info("exportExtraEntities() - Starts, number of exported IntrusionPolicy is {}, number of IntrusionRule already exported is {}",
                allIntrusionPoliciesExported.size(), allIntrusionRuleUuidsExported.size());
        if (allIntrusionPoliciesExported.isEmpty()) {
            return 0;
        }
        // Example: if an exported policy overrides rules A and B and A was already written, only
        // B's UUID is collected. A UUID overridden by several policies is collected once, because
        // this is a set.
        final Set<String> ruleUuidsToExport = new HashSet<>();
        for (IntrusionPolicy p : allIntrusionPoliciesExported) {
            if (p.getOverriddenRules() == null || p.getOverriddenRules().isEmpty()) {
                continue;
            }
            for (IntrusionRuleRelation rel : p.getOverriddenRules()) {
                if (rel.getRule() == null || allIntrusionRuleUuidsExported.contains(rel.getRule().getUuid())) {
                    continue;
                }
                ruleUuidsToExport.add(rel.getRule().getUuid());
            }
        }
        // Rules are inserted through the superclass method, not this class's override, so they are
        // written as EDIT / DEPLOYING and are not added back to the tracking set.
        Iterator<IntrusionRule> it = getLatestIntrusionRulesByUuids(ruleUuidsToExport);
        while (it.hasNext()) {
            count += super.insertOneIdEntity(it.next(), ActionType.EDIT.name(), ObjectState.DEPLOYING.name(),
                    sqliteWriter,
                    objectMapper, isDeltaExport, exporterParam, typeIndexMap, instanceRefMaps);
        }
        // Both sets are replaced after use, so a later export on the same instance starts empty.
        allIntrusionRuleUuidsExported = new HashSet<>();
        allIntrusionPoliciesExported = new HashSet<>();
        LOGGER.info("exportExtraEntities() - Ends, number of extra IntrusionRules exported is {}", count);
        return count;
    }

    /**
     * Loads only the newest version of each rule: a node counts as newest when no node points to
     * it through PREDECESSOR. The Cypher query returns node ids, which the configuration
     * repository then turns into the objects and their references. An empty UUID set matches no
     * nodes.
     */
    protected Iterator<IntrusionRule> getLatestIntrusionRulesByUuids(Set<String> intrusionRuleUuids) {
        // The node label comes from the class's simple name, IntrusionRule.
        final String query = String.format("MATCH (n:%s) WHERE ((NOT (n)<-[:PREDECESSOR]-())" +
                " AND (n.uuid IN {uuids})) RETURN ID(n)", IntrusionRule.class.getSimpleName());
        Map<String, Object> map = new HashMap<>(1);
        map.put("uuids", intrusionRuleUuids);
        final Iterable<Long> result = ngfwTemplate.query(Long.class, query, map);
        final List<Long> nodeIds = Iterables.asList(result);
        return configurationEntityRepository.getObjsAndRefsByIds(IntrusionRule.class, nodeIds, repositoryParam).iterator();
    }

    @Override
    protected int insertOneIdEntity(IdEntity idEntity, String action, String state,
                                    SqliteExportDbWriter sqliteWriter,
                                    ObjectMapper objectMapper, boolean isDeltaExport, RepositoryParam exporterParam,
                                    Map<String, Integer> typeIndexMap, SqliteExporterBase.EntityInstanceRefMaps instanceRefMaps) throws NGFWApplicationException, SQLException {
        // When exporting intrusion policy, if an intrusion policy overrides some rules, we also want to export those rules.
        // Since we keep track of all exported intrusion policies, at the end of exporting we will check all exported intrusion policies
        // If some overriden rules are not exported, they will get exported.
        // In order to do this, we need to get all intrusion policies exported, check if they override any rules, and then export them
        // when time is right.
        if (idEntity instanceof IntrusionPolicy) {
            // The policy is reloaded through populateAny so that its overridden-rule relations are
            // filled in before they are read.
            IntrusionPolicy dbPolicy = (IntrusionPolicy) entityRepository.populateAny((Entity) idEntity);
            if (dbPolicy.getOverriddenRules() != null) {
                for (IntrusionRuleRelation rel : dbPolicy.getOverriddenRules()) {
                    AbstractIntrusionPolicy thisIps;
                    try {
                        // Creates a new empty object of the same runtime class as the linked
                        // policy; if that fails, the export stops with EXPORT.exportFail.
                        thisIps = rel.getIpsPolicy().getClass().newInstance();
                    } catch (InstantiationException | IllegalAccessException e) {
                        LOGGER.error("Error creating IntrusionPolicy object", e);
                        throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
                    }
                    //copy the ids of the older AbstractIntrusionPolicy to the new instance
                    rel.getIpsPolicy().copyIdsToTarget(thisIps);
                    // The relation now points at the new object, which carries only what
                    // copyIdsToTarget copied, not the loaded policy.
                    rel.setIpsPolicy(thisIps);
                }
            }
            allIntrusionPoliciesExported.add(dbPolicy);
            // The populated, rewritten policy is what gets written, not the entity that was passed
            // in.
            idEntity = dbPolicy;
        }
        int count = super.insertOneIdEntity(idEntity, action, state, sqliteWriter, objectMapper, isDeltaExport,
                exporterParam, typeIndexMap, instanceRefMaps);
        // The UUID is recorded only after a successful insert, so exportExtraEntities does not
        // export the same rule again.
        if (idEntity instanceof IntrusionRule) {
            allIntrusionRuleUuidsExported.add(idEntity.getUuid());
        }
        return count;
    }

    @Override
    protected List<Class> getSkipExportManagementEntityClasses() {
        // Returns a new mutable list on each call, so callers may change it.
        return new ArrayList<Class>(Arrays.asList(RBACResource.class, RBACResourceGroup.class,
                UserRole.class));
    }

    @Override
    protected List<Class> getSkipExportConfigEntityClasses() {
        if (snortRepository.isSnort3Enabled()) {
            return new ArrayList<>();
        }
        // For snort 2 upgrade, intrusion rules, SRU intrusion policies and flow bits are skipped here.
        // Rules overridden by exported intrusion policies are exported separately in exportExtraEntities.
        return new ArrayList<>(Arrays.asList(IntrusionRule.class, SRUIntrusionPolicy.class, FlowBit.class));
    }

    @Override
    protected String getCollectAllConfigEntityNodeIdsDeltaQuery(List<String> skipLabels) {
        // no delta collection for upgrade export
        throw new IllegalStateException("Delta export is never supported during upgrade!");
    }

    @Override
    protected String getCollectAllConfigEntityNodeIdsFullQuery(List<String> skipLabels) {
        // Only DEPLOYED ConfigEntity nodes are collected. With skip labels, a node is also dropped
        // if any of its labels is in the list: for skipLabels [IntrusionRule, FlowBit], a DEPLOYED
        // node labelled ConfigEntity and FlowBit is left out. A null or empty list uses the query
        // without the label filter.
        return (skipLabels == null || skipLabels.isEmpty()) ?
                "MATCH (n:ConfigEntity) WHERE (n.objectState = 'DEPLOYED') return ID(n)" :
                "MATCH (n:ConfigEntity) WHERE " +
                        "(NONE(lbl IN labels(n) WHERE lbl IN {skipLabels}) AND (n.objectState = 'DEPLOYED')) return ID(n)";
    }
}
