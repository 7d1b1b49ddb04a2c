/*
 * Reads the graph database through the shared template to answer three questions: how many rules
 * of a given type share each set of destination security zones, which security zones sit under
 * each ECMP zone, and the basic identity fields of committed entities. Each method builds a Cypher
 * string, runs it with no parameters and copies the result rows into plain Java collections. The
 * first two queries keep only nodes with no incoming PREDECESSOR edge and no outgoing PREDECESSOR
 * edge whose action is 'DEL'. The third query instead filters on objectState.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.ogm.model.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@SuppressWarnings("unchecked")
public class Neo4jECMPZoneRepositoryImpl implements ECMPZoneRepository {

    /**
     * Shared by all three queries; every query is sent with an empty parameter map, so all values
     * are built into the query text.
     */
    private final NgfwTemplate template;

    @Autowired
    public Neo4jECMPZoneRepositoryImpl(NgfwTemplate template) {
        this.template = template;
    }

    /**
     * The rule label comes from the class's simple name, so the class must map to a node label of
     * that name. A destination zone is collected only if it has an interface that also belongs to
     * an ECMP zone. Each rule's zones are sorted by uuid and then grouped, so two rules with zones
     * {B, A} and {A, B} count as a single combination with ruleCount 2.
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30_000)
    public Map<Set<String>, Long> getRuleDestinationSecurityZoneCombinations(Class<? extends ConfigEntity> ruleClass) {
        //@formatter:off
        String query = ""
                + String.format("MATCH (n:%s)-[:DESTINATION_ZONES]->(s:SecurityZone)-[:INTERFACES]->(i:InterfaceBase)<-[:INTERFACES]-(e:ECMPZone) ",
                                ruleClass.getSimpleName())
                + "WHERE ("
                    + "(NOT (s)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (s)-[:PREDECESSOR {action:'DEL'}]->()) AND "
                    + "(NOT (n)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (n)-[:PREDECESSOR {action:'DEL'}]->()) AND "
                    + "(NOT (e)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (e)-[:PREDECESSOR {action:'DEL'}]->()) AND "
                    + "(NOT (i)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (i)-[:PREDECESSOR {action:'DEL'}]->())"
                + ") "
                + "WITH n, s ORDER BY s.uuid "
                + "WITH n, COLLECT(DISTINCT s.uuid) AS secZoneCombination "
                + "RETURN DISTINCT secZoneCombination, COUNT(n) AS ruleCount";
        //@formatter:on
        Result result = template.query(query, new HashMap<>());
        // The keys are sets, so lookups ignore order; the query's ordering only makes equal
        // combinations collapse inside the database.
        Map<Set<String>, Long> ruleSecurityZoneCombinationCountMap = new HashMap<>();
        result.queryResults().forEach(i -> {
            String[] secZoneCombination;
            try {
                // If the stored value is not a String array, the combination is taken as empty
                // rather than failing the whole result.
                secZoneCombination = (String[]) i.get("secZoneCombination");
            }
            catch (ClassCastException e) {
                secZoneCombination = new String[0];
            }
            // Cast straight from the row; the count produced by the query must come back as a Long
            // or this throws.
            Long ruleCount = (Long) i.get("ruleCount");
            ruleSecurityZoneCombinationCountMap.put(new HashSet<>(Arrays.asList(secZoneCombination)), ruleCount);
        });

        return ruleSecurityZoneCombinationCountMap;
    }

    /**
     * The first MATCH picks every live ECMP zone and its live interfaces. The OPTIONAL MATCH keeps
     * an interface that has no live security zone, and the CASE turns the missing uuid into an
     * empty-string entry. Rows are grouped per ECMP zone uuid.
     */
    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30_000)
    public Map<String, Set<String>> getECMPZoneSecurityZoneCombinations() {
        //@formatter:off
        String query = "MATCH (i:InterfaceBase)<-[:INTERFACES]-(e:ECMPZone) "
                + "WHERE ("
                    + "(NOT (e)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (e)-[:PREDECESSOR {action:'DEL'}]->()) AND "
                    + "(NOT (i)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (i)-[:PREDECESSOR {action:'DEL'}]->())"
                + ")"
                + "OPTIONAL MATCH (s:SecurityZone)-[:INTERFACES*0..1]->(i:InterfaceBase) "
                + "WHERE ("
                    + "(NOT (i)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (i)-[:PREDECESSOR {action:'DEL'}]->()) AND "
                    + "(NOT (s)<-[:PREDECESSOR]-()) AND "
                    + "(NOT (s)-[:PREDECESSOR {action:'DEL'}]->())"
                + ")"
                + "WITH e.uuid AS ecmpZone, CASE WHEN s.uuid IS NULL THEN '' ELSE s.uuid END AS secZone RETURN ecmpZone, COLLECT(secZone) AS secZones";
        //@formatter:on
        Result result = template.query(query, new HashMap<>());
        Map<String, Set<String>> ecmpZoneSecurityZoneCombinationMap = new HashMap<>();
        result.queryResults().forEach(i -> {
            // ECMP zone uuids are grouping keys, so each appears in one row and put never
            // overwrites an earlier entry.
            String ecmpZoneUUID = (String) i.get("ecmpZone");
            String[] securityZoneUUIDs = new String[0];
            try {
                // The collected list is expected to arrive as a String array; any other shape is
                // handled by the catch below.
                securityZoneUUIDs = (String[]) i.get("secZones");
            }
            catch (ClassCastException e) { // secZones is a list of no items, this is how we're signaling empty
                ecmpZoneSecurityZoneCombinationMap.put(ecmpZoneUUID, new HashSet<>());
                return;
            }
            finally {
                // Runs on both paths and gives the final entry for this zone.
                ecmpZoneSecurityZoneCombinationMap.put(ecmpZoneUUID, new HashSet<>(Arrays.asList(securityZoneUUIDs)));
            }
        });
        return ecmpZoneSecurityZoneCombinationMap;
    }

    @Override
    @Transactional(readOnly = true)
    @ReadLock(timeout = 30_000)
    public Collection<Map<String, String>> getCommittedEntities(Collection<String> entityTypes) {
        // For example, ["AccessRule", "ECMPZone"] gives "(committed:AccessRule OR
        // committed:ECMPZone) AND committed.objectState = 'COMMITTED'". An empty collection leaves
        // only the state test, which matches every committed ConfigEntity.
        String subquery = getSubqueryEntityTypesForCommittedEntities(entityTypes);
        //@formatter:off
        String query = String.format("MATCH (committed:ConfigEntity) WHERE ( %s " +
                                                                         "committed.objectState = 'COMMITTED' ) ",
                                      subquery.isEmpty() ? "" : subquery + " AND") +
                       "RETURN committed.name AS name, committed.uuid AS uuid, committed.version AS version, committed.concreteType AS type";
        //@formatter:on
        Result result = template.query(query, new HashMap<>());
        // Each row is copied into a new HashMap with an unchecked cast, so the values keep
        // whatever types the query returned under the String signature.
        Collection<Map<String, String>> committedEntityInfos = new ArrayList<>();
        result.queryResults()
              .forEach(i -> committedEntityInfos.add((Map) new HashMap<>(i)));

        return committedEntityInfos;
    }

    /**
     * Type names are put into the query text as labels without escaping, so they must be valid
     * label names.
     */
    private String getSubqueryEntityTypesForCommittedEntities(Collection<String> entityTypes) {
        return (entityTypes.size() != 0) ? (// @formatter:off
                                            "(" +
                                            entityTypes.stream()
                                                       .map(entityType -> "committed:" + entityType)
                                                       .collect(Collectors.joining(" OR ")) +
                                            ")"
                                            // @formatter:on
        ) : "";
    }
}
