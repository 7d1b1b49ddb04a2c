package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.NestedEntityOrderProcessor;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class is a collection of utility methods that are used by the Repository layer to build the query to retrieve configuration changes deployment data.
 *
 */
class DeploymentRepositoryUtils {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private DeploymentRepositoryUtils() {
    }

    /**
     * Appends SKIP and LIMIT as named parameters and puts their values in params. When both are
     * null, nothing is added. A LIMIT without a skip still gets SKIP 0, so SKIP always comes
     * before LIMIT.
     */
    public static void composePagination(Long skip,
                                         Long limit,
                                         StringBuilder queryBuilder,
                                         Map<String, Object> params) {

        if (skip == null && limit == null) {
            // no skip and limit
            return;
        }

        if (skip == null) {
            // if skip is not set, use 0
            skip = 0L;
        }

        queryBuilder.append(" SKIP {skip}");
        params.put("skip", skip);

        if (limit != null) {
            queryBuilder.append(" LIMIT {limit}");
            params.put("limit", limit);
        }
    }

    /**
     * Turns each result row into a map with exactly the "deployed" and "committed" keys, and
     * either value may be null. Output keeps the row order.
     */
    public static Collection<Map<String, ConfigEntity>> transformToConfigEntities(Iterable<Map<String, Object>> results) {
        final String labelDeployed = "deployed";
        final String labelCommitted = "committed";


        List<Map<String, ConfigEntity>> convertedResults = new LinkedList<>();
        for (Map<String, Object> entityChange : results) {
            Map<String, ConfigEntity> pairMap = new HashMap<>();
            pairMap.put(labelDeployed, (ConfigEntity) entityChange.get(labelDeployed));
            pairMap.put(labelCommitted, (ConfigEntity) entityChange.get(labelCommitted));

            convertedResults.add(pairMap);
        }

        // Null entries are dropped and duplicates collapse in the set before nested orders are
        // restored. On IllegalAccessException the entities stay as loaded and the list is still
        // returned.
        try {
            NestedEntityOrderProcessor.restoreNestedEntityOrders(convertedResults
                    .stream()
                    .flatMap(configEntityMap -> configEntityMap.values().stream())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()));
        } catch (IllegalAccessException e) {
          // Deliberately ignore this error, repository doesn't need to take any action here.
        }
        return convertedResults;
    }

    /**
     * Each inner list becomes a parenthesized OR chain of committed labels, and the groups are
     * joined with AND. Example: [[A,B],[C]] gives "(committed:A OR committed:B) AND (committed:C)
     * AND ". The trailing AND expects the caller to append another condition. A null or empty list
     * gives "".
     */
    public static String getComposedFilterQueryStringBasedOnEntityTypes(List<List<String>> entityTypesGroups) {
        if (CollectionUtils.isEmpty(entityTypesGroups)) {
            return "";
        }
        final String filterQueryStringBasedOnEntityTypes = entityTypesGroups.stream()
                .map(entityGroup -> {
                    String filterQueryForEntityGroup = entityGroup.stream()
                            .map(entityType -> String.format("committed:%s", entityType))
                            .collect(Collectors.joining(" OR "));
                    return "(" + filterQueryForEntityGroup + ")";
                }).collect(Collectors.joining(" AND "));

        return filterQueryStringBasedOnEntityTypes + " AND ";
    }

    /**
     * Example: types Foo and Bar with matchNode "n" give "AND NOT n.concreteType IN
     * ['Foo','Bar']", in set iteration order. Only simple class names are compared. A null or
     * empty set gives "".
     */
    public static String getFullListOfEntitiesToIgnore(Set<Class<? extends ConfigEntity>> typesToIgnore, String matchNode) {
        if(CollectionUtils.isEmpty(typesToIgnore)) {
            return "";
        }

        final String typesToFetchString = typesToIgnore
                .stream()
                .map(typeToIgnoreClass -> String.format("'%s'", typeToIgnoreClass.getSimpleName()))
                .collect(Collectors.joining(","));

        return String.format("AND NOT %s.concreteType IN [%s]", matchNode, typesToFetchString);
    }
}
