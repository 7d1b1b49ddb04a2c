package com.cisco.ngfw.onbox.backend.repositories.deploy;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.repositories.util.Neo4jLabelsProvider;
import com.cisco.ngfw.onbox.models.BridgeGroupInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EtherChannelInterface;
import com.cisco.ngfw.onbox.models.InterfaceBase;
import com.cisco.ngfw.onbox.models.SecurityZone;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository for getting uuids for objects we should be excluding during deploy because of missing
 * interface issues.
 */
@Component
public class MissingInterfaceDegradedDeployObjectsRepository implements DegradedDeployObjectsRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(MissingInterfaceDegradedDeployObjectsRepository.class);

    /**
     * These types are matched against concreteType in the degraded-objects query and are never
     * reported as degraded.
     */
    private static final Set<String> typesExemptFromDegradation = ImmutableSet.<String>builder()
            .add(EtherChannelInterface.class.getSimpleName())
            .add(BridgeGroupInterface.class.getSimpleName())
            .add(SecurityZone.class.getSimpleName())
            .build();

    /**
     * This is static and volatile so every instance shares one cached label, and a thread sees it
     * once it has been set.
     */
    private static volatile String interfaceBaseLabel = null;

    // to get the interface base label
    @Autowired
    Neo4jLabelsProvider neo4jLabelsProvider;

    @Autowired
    NgfwTemplate template;

    /**
     * Since we are recursively looking for Interface objects dependents,
     * we exclude syslog objects from our results.
     */
    private static final String getAllUuidsForDegradedObjectsMissingIntfsQuery =
            // 1. first we find the nodes that are not present.
            "MATCH (n:%s) WHERE n.present = false AND NOT ()-[:PREDECESSOR]->(n) " +
            // 2. we find the nodes and rels that are dependents of the nodes found in 1.
            "CALL cisco.dependencies.incoming.getDependentsOfNode(n, {includeLabels}, {excludeLabels}) " +
                    "YIELD nodes, rels " +
            // 3. we want as results only the dependents.
            "UNWIND nodes as x " +
            // 4. skip the types that are exempt from degradation
            "MATCH (x) WHERE NOT x.concreteType IN {typesExemptFromDegradation} " +
            // 5. we have an optional match to isolate other nodes, but we only look for the
            // predecessor relationship to find nodes pointing to x
            "OPTIONAL MATCH (y)-[:PREDECESSOR]->(x) " +
            // 6. only successors that have not been committed
            "WHERE NOT y.objectState = 'COMMITTED' " +
            // 7. return the uuid of x along with the ids of x and y.
            "RETURN x.uuid as uuid, ID(x) as id, ID(y) as new_id";

    /**
     * Returns the count of interface objects with present set to false.
     */
    private static final String getTotalCountNotPresentIntfsQuery =
            "MATCH (n:%s) WHERE n.present = false RETURN COUNT(n)";

    /**
     * Returns count of interfaces that used to be present and now not, or the opposite.
     */
    private static final String getTotalCountChangedStateIntfsQuery =
            "MATCH (n:%s)-[:PREDECESSOR]->(m) WHERE n.present XOR m.present RETURN COUNT(n)";

    /**
     * Goes over the objects that depend on missing interfaces and counts the ones that
     * have a newer version pointing to them (aka migrated).
     */
    private static final String getTotalCountMigratedObjectsQuery =
            "MATCH (n:%s) WHERE n.present = false " +
            "CALL cisco.dependencies.incoming.getDependentsOfNode(n, {includeLabels}, {excludeLabels}) " +
                    "YIELD nodes, rels " +
            "UNWIND nodes as x " +
            "OPTIONAL MATCH (y)-[:PREDECESSOR]->(x) " +
            "RETURN COUNT(y)";

    /**
     * For this repository implementation, returns uuids
     * of objects that will change state because of missing interfaces not in the device.
     * @return set with the uuids of the affected nodes
     */
    @Override
    public Set<String> getCurrentlyDegradedObjectUuids() {
        return getDegradedObjectUuidsWithMissingIntfs();
    }

    /**
     * Returns the uuids for the objects that are dependents of interface objects with present set to false,
     * including the dependents' dependents.
     * Note we are going to return not only the uuids of objects pointing to this missing interface,
     * but also of objects pointing to those that change state <b>because</b> of this missing interface.
     *
     * @return set with the uuids of the affected objects
     */
    private Set<String> getDegradedObjectUuidsWithMissingIntfs() {

        // The label set is put into each query with String.format in place of %s, not passed as a
        // parameter. That is because Cypher cannot take a node label as a parameter.
        final String labels = getInterfaceBaseLabel();
        final String query = String.format(getAllUuidsForDegradedObjectsMissingIntfsQuery, labels);
        // Three entries are put into this map, so the initial capacity of 2 will grow.
        final Map<String, Object> params = new HashMap<>(2);

        final List<String> includeLabels = new ArrayList<>(1);
        includeLabels.add(ConfigEntity.class.getSimpleName());

        final List<String> excludeLabels = new ArrayList<>(1);
        excludeLabels.add(SyslogServer.class.getSimpleName());

        params.put("includeLabels", includeLabels);
        params.put("excludeLabels", excludeLabels);
        params.put("typesExemptFromDegradation", typesExemptFromDegradation);

        // Each row gives x's uuid, x's id, and new_id, the id of an uncommitted successor y.
        // new_id is null when there is no such y.
        final Result result = template.query(query, params);

        // A null result is treated as "nothing degraded" and not as an error.
        if (null == result) {
            LOGGER.warn("result came back null from getting uuids of missing intf degraded objects, returning a blank new list");
            return new HashSet<>(0);
        }

        final Set<Long> directNodeIds = new HashSet<>();
        final Set<String> degradedUuids = new HashSet<>();

        // the rows are processed in two passes: the first pass collects the ids of all the "x" nodes
        // and directly adds the uuids of rows without a "y" node; the second pass adds the uuids of
        // the remaining rows whose "y" node id is among the collected "x" ids
        final List<Map<String, Object>> secondLookRows = new LinkedList<>();

        // first step, just parse
        for (Map<String, Object> row : result) {
            // Ids are read as Long because the query returns integer ids as Long values.
            final Long x = (Long) row.get("id");
            final Long y = (Long) row.get("new_id");

            if (null != x) {
                directNodeIds.add(x);
            }

            // if there is no row for the active ('y') object, it's straightforward result
            // and this is one of those interface objects' dependents, add it to the list right away
            if (null == y) {
                // A row with no uncommitted successor means x itself is degraded.
                String uuid = (String) row.get("uuid");
                degradedUuids.add(uuid);
            } else {
                // if related objects were found, postpone processing for the second step
                // add the row to a list so we don't have to re-run the query
                secondLookRows.add(row);
            }
        }

        // second pass
        for (Map<String, Object> row : secondLookRows) {
            // only add the uuid of the object if the new ID is one of the direct node ids
            final Long y = (Long) row.get("new_id");
            // A row with a successor is kept only if that successor is also one of the x nodes, so
            // it also depends on a missing interface. For example, rows (x=5, y=null) and (x=7,
            // y=5) both keep their uuids. A row (x=8, y=9) is dropped unless 9 appeared as an x.
            if (directNodeIds.contains(y)) {
                String uuid = (String) row.get("uuid");
                degradedUuids.add(uuid);
            }
        }

        // The set removes duplicates, since one uuid can come from several missing interfaces or
        // rows.
        return degradedUuids;
    }

    /**
     * Determines whether a full deployment is required because of some missing interface issues.
     * This happens when:
     * <ul>
     *     <li>Some previously present interfaces are not anymore, or newly added interfaces have showed
     *     up in the NGFW device.</li>
     *     <li>Objects that were previously assigned missing interfaces have been migrated</li>
     * </ul>
     *
     * @return true if full deployment is required, false otherwise
     */
    @Override
    public Boolean checkIfFullDeploymentIsRequired() {
        // if no objects are not present at all, there are no issues
        int count = getCountOfInterfacesNotPresent();
        // The checks run from cheapest to most costly. The dependency walk only runs when the
        // first two checks cannot decide.
        LOGGER.info("count of total interface objects is " + count);
        // With no missing interfaces, changed state or migrated objects cannot matter, so the
        // method returns early.
        if (count < 1) {
            LOGGER.info("no interface base objects with present set to false found, " +
                    "no need to force a full deployment because of missing interfaces");
            return false;
        }

        // if interfaces were flipped to being present/not present, we need a full deployment too
        count = getCountOfChangedStateInterfaces();
        LOGGER.info("count of unique interface objects that changed state is " + count);
        // Any interface whose present flag differs from its predecessor's forces a full
        // deployment.
        if (count > 0) {
            LOGGER.info("interfaces had changed state since the last deployment, need a full deployment");
            return true;
        }

        // if some objects did move from a missing to a working interface, we need a full deployment as well
        count = getCountOfModifiedObjectsPreviouslyUsedMissingIntf();
        LOGGER.info("count of objects that moved to working interface objects " + count);
        // Any dependent of a missing interface that has a newer version counts here. This query
        // does not filter by objectState.
        if (count > 0) {
            LOGGER.info("some objects were migrated to present interfaces from missing ones, need a full deployment");
            return true;
        }

        // no full deploy
        LOGGER.info("full deployment is not required from missing interface issues");
        // Boolean.FALSE is the same value as the false returned earlier.
        return Boolean.FALSE;
    }

    /**
     * Gets the count of interfaces that are not present.
     * @return the interface count
     */
    private int getCountOfInterfacesNotPresent() {
        final String labels = getInterfaceBaseLabel();
        final String query = String.format(getTotalCountNotPresentIntfsQuery, labels);

        // getOnlyElement throws unless the count query returns exactly one row. COUNT always gives
        // one row.
        return Iterables.getOnlyElement(template.query(Integer.class, query, Collections.emptyMap()));
    }

    /**
     * Gets the count of interfaces whose present state differs from that of their predecessor.
     * @return the interface count
     */
    private int getCountOfChangedStateInterfaces() {
        final String labels = getInterfaceBaseLabel();
        final String query = String.format(getTotalCountChangedStateIntfsQuery, labels);

        return Iterables.getOnlyElement(template.query(Integer.class, query, Collections.emptyMap()));
    }

    /**
     * Checks for current objects that were previously connected to missing interfaces, and have thus
     * been migrated.
     * @return the count of modified objects
     */
    private int getCountOfModifiedObjectsPreviouslyUsedMissingIntf() {
        final String labels = getInterfaceBaseLabel();
        final String query = String.format(getTotalCountMigratedObjectsQuery, labels);

        final Map<String, Object> params = new HashMap<>(2);

        final List<String> includeLabels = new ArrayList<>(1);
        includeLabels.add(ConfigEntity.class.getSimpleName());

        // This query excludes SecurityZone by label. The uuid query instead excludes it by
        // concreteType after the walk.
        final List<String> excludeLabels = new ArrayList<>(2);
        excludeLabels.add(SecurityZone.class.getSimpleName());
        excludeLabels.add(SyslogServer.class.getSimpleName());

        params.put("includeLabels", includeLabels);
        params.put("excludeLabels", excludeLabels);

        return Iterables.getOnlyElement(template.query(Integer.class, query, params));
    }

    /**
     * Returns the interface base label, calculating it only once
     * no matter which thread came first to calculate the label.
     * @return the interfacebase label
     */
    private String getInterfaceBaseLabel() {
        // This is double-checked locking. The fast path skips the lock once the label is cached,
        // and the synchronized method builds the label only on first use.
        return (null != interfaceBaseLabel) ?  interfaceBaseLabel : getInterfaceBaseLabelString();
    }

    private synchronized String getInterfaceBaseLabelString() {
        // The check is repeated inside the lock because another thread may have set the label
        // while this one waited.
        if (null != interfaceBaseLabel) {
            return interfaceBaseLabel;
        }
        final String label = neo4jLabelsProvider.getRelevantLabelsAsString(InterfaceBase.class);
        // The label is assigned once it is fully built, so readers of the volatile field never see
        // a partial value.
        interfaceBaseLabel = label;
        return label;
    }

}
