/*
 * Exports configuration entities to SQLite and adds the intrusion rules that exported intrusion
 * policies override. The overridden insertOneIdEntity reloads each IntrusionPolicy from the
 * repository, cuts the policy reference in each overridden-rule relation down to an id-only
 * instance, and records the policy. It also records the uuid of each exported IntrusionRule.
 * exportExtraEntities then exports, as EDIT/DEPLOYING, the latest version of every overridden rule
 * not yet recorded. The two tracking sets are instance state shared across calls, so a batch's
 * inserts must happen before its exportExtraEntities call, which clears both sets.
 */
package com.cisco.ngfw.onbox.backend.services.configdb;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.AbstractIntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.models.sru.relations.IntrusionRuleRelation;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;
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

public class NgfwNeo4jToSqliteExporter extends Neo4jToSqliteExporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(NgfwNeo4jToSqliteExporter.class);

    // Keep track of IntrusionRules that already exported
    private Set<String> allIntrusionRuleUuidsExported = new HashSet<String>();
    // Keep track of IntrusionPolicies exported
    private Set<IntrusionPolicy> allIntrusionPoliciesExported = new HashSet<IntrusionPolicy>();

    @Autowired protected EntityRepository entityRepository;

    /**
     * The IPS policy can contain extra intrusion rule dependencies, and these dependencies must be recorded.
     */
    @Override
    protected int exportExtraEntities(SqliteExportDbWriter sqliteWriter, ObjectMapper objectMapper,
            boolean isDeltaExport, RepositoryParam exporterParam, Map<String, Integer> typeIndexMap,
            EntityInstanceRefMaps instanceRefMaps) throws NGFWApplicationException, SQLException {
        // Pick up extra IntrusionRule dependencies here, and export them
        int count = 0;
        LOGGER.info("exportExtraEntities() - Starts, number of exported IntrusionPolicy is {}, "
                + "number of IntrusionRule already exported is {}",
                allIntrusionPoliciesExported.size(), allIntrusionRuleUuidsExported.size());

        // No policy exported, so there is no extra IntrusionRule dependency
        if (allIntrusionPoliciesExported.isEmpty()) {
            // Clear the rule set here too, so that rule uuids from a batch without policies do not
            // suppress rules in the next batch.
            allIntrusionRuleUuidsExported = new HashSet<String>();
            return 0;
        }

        // find out all dependent/contained IntrusionRules in all IntrusionPolicies exported
        Set<String> ruleUuidsToExport = new HashSet<String>();
        for (IntrusionPolicy p : allIntrusionPoliciesExported) {
            if (p.getOverriddenRules() != null && !p.getOverriddenRules().isEmpty()) {
                for (IntrusionRuleRelation rel : p.getOverriddenRules()) {
                    // Relations without a rule are skipped, and so are rules already exported in
                    // this batch. The set stores each uuid once: if policies A and B both override
                    // r1 and r2 was already exported, only r1 is queued.
                    if (rel.getRule() != null && !allIntrusionRuleUuidsExported.contains(rel.getRule().getUuid())) {
                        ruleUuidsToExport.add(rel.getRule().getUuid());
                    }
                }
            }
        }

        // fetch the latest versions (no successor via PREDECESSOR) of these rules with their references
        Iterator<IntrusionRule> it = getLatestIntrusionRulesByUuids(ruleUuidsToExport);
        while (it.hasNext()) {
            // This calls the superclass directly and skips this class's override, so these extra
            // rules are never added to the tracking set. That does no harm because the set is
            // reset right after.
            count += super.insertOneIdEntity(it.next(), ActionType.EDIT.name(), ObjectState.DEPLOYING.name(),
                    sqliteWriter, objectMapper, isDeltaExport, exporterParam, typeIndexMap, instanceRefMaps);
        }

        // Reset these two sets here, after done this batch
        allIntrusionRuleUuidsExported = new HashSet<String>();
        // Both sets start empty for the next batch. The policy set holds the populated objects
        // built in insertOneIdEntity.
        allIntrusionPoliciesExported = new HashSet<IntrusionPolicy>();
        LOGGER.info("exportExtraEntities() - Ends, number of extra IntrusionRules exported is {}", count);
        return count;
    }

    protected Iterator<IntrusionRule> getLatestIntrusionRulesByUuids(Set<String> intrusionRuleUuids) {
        // Matches nodes labelled with the IntrusionRule class name that have no incoming
        // PREDECESSOR edge, meaning no newer version exists, and whose uuid is in the bound set.
        // It returns only their internal node ids.
        String query = String.format("MATCH (n:%s) "
                + "WHERE ((NOT (n)<-[:PREDECESSOR]-()) AND (n.uuid IN {uuids})) RETURN ID(n)",
                IntrusionRule.class.getSimpleName());
        Map<String, Object> map = new HashMap<String, Object>(1);
        map.put("uuids", intrusionRuleUuids);
        Iterable<Long> result = ngfwTemplate.query(Long.class, query, map);

        // The node ids are collected into a list. The repository then loads the objects with their
        // references, using this exporter's repositoryParam rather than the caller's
        // exporterParam.
        List<Long> nodeIds = Iterables.asList(result);
        return configurationEntityRepository.getObjsAndRefsByIds(
                IntrusionRule.class, nodeIds, repositoryParam).iterator();
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected int insertOneIdEntity(IdEntity idEntity, String action, String state,
            SqliteExportDbWriter sqliteWriter, ObjectMapper objectMapper, boolean isDeltaExport,
            RepositoryParam exporterParam, Map<String, Integer> typeIndexMap, EntityInstanceRefMaps instanceRefMaps)
            throws NGFWApplicationException, SQLException {
        // The entity may be replaced by its populated DB version below
        IdEntity dbObj = idEntity;
        if (dbObj instanceof IntrusionPolicy) {
            // Populate the policy from the DB to get its overridden rules
            IntrusionPolicy dbPolicy = (IntrusionPolicy) entityRepository.populateAny((Entity) dbObj);
            if (dbPolicy.getOverriddenRules() != null) {
                for (IntrusionRuleRelation rel : dbPolicy.getOverriddenRules()) {
                    // replace the policy reference with a fresh instance holding only its ids
                    AbstractIntrusionPolicy thisIps;
                    try {
                        // A new object of the reference's runtime class is created through its
                        // no-argument constructor. If that fails, the whole export fails with
                        // EXPORT.exportFail.
                        thisIps = (AbstractIntrusionPolicy) rel.getIpsPolicy().getClass().newInstance();
                    } catch (InstantiationException | IllegalAccessException e) {
                        LOGGER.error("Error creating IntrusionPolicy object", e);
                        throw new NGFWApplicationException(new ApplicationException("EXPORT.exportFail"));
                    }
                    // The fresh instance gets only the identifying fields, so the relation carries
                    // the policy's ids instead of the full referenced object.
                    rel.getIpsPolicy().copyIdsToTarget(thisIps);
                    rel.setIpsPolicy(thisIps);
                }
            }
            // The populated policy is recorded, not the argument, because only it is known to hold
            // the overridden rules that exportExtraEntities reads.
            allIntrusionPoliciesExported.add(dbPolicy);
            dbObj = dbPolicy;
        }

        // The populated policy, with its trimmed relations, is what gets written, not the object
        // passed in.
        int count = super.insertOneIdEntity(dbObj, action, state,
                sqliteWriter, objectMapper, isDeltaExport, exporterParam, typeIndexMap, instanceRefMaps);

        // Update this set here
        if (dbObj instanceof IntrusionRule) {
            // The uuid is recorded only after the write succeeds. exportExtraEntities then skips
            // this rule instead of exporting it a second time.
            allIntrusionRuleUuidsExported.add(dbObj.getUuid());
        }
        return count;
    }
}
