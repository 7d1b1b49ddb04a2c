/*
 * Assembles Cypher read queries from an EntityQueryParam and runs them through an NgfwTemplate.
 * buildQuery appends the return clause, then ORDER BY, SKIP and LIMIT in that order, and passes
 * the text through the injection check before returning it. getAllEntities first counts matches of
 * the bare base query, then fetches the paged rows only when that count is positive, so the count
 * covers all matches while the list honours paging. Both queries share the caller's parameter map,
 * whose depth entry getCount sets to 0 for a moment.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterProcessor;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterProcessorFactory;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.utils.Utils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.neo4j.ogm.model.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Helper to build cypher statements
 *
 */
@Component
class CypherQueryHelper {

    /**
     * A valid sort field is an identifier of letters, digits and underscores that does not start
     * with a digit; any other field is silently dropped from ORDER BY.
     */
    private static final Pattern pattern =
            Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]*$");

    private static final Logger logger = LoggerFactory.getLogger(CypherQueryHelper.class);

    <T extends Entity> EntityList<T> getAllEntities(Class<T> entityClass, EntityQueryParam param, Map<String, Object> parameterMap, NgfwTemplate template) {
        if (param == null || template == null) {
            return null;
        }
        EntityList<T> allEntities = new EntityList();

        allEntities.setCount(getCount(param, parameterMap, template));
        // The list query runs only when the count is positive; a zero count yields an empty list
        // rather than null.
        if(0 < allEntities.getCount() ) {
            String getAllQuery = buildQuery(param);
            Result result = template.query(getAllQuery , parameterMap);
            List<T> wantedEntities = new ArrayList<>();
            for(Map<String, Object> row : result){

                // Each row carries the matched node under column n, which is cast unchecked to T;
                // entityClass is not consulted here.
                wantedEntities.add((T) row.get("n"));
            }

            allEntities.setEntities(wantedEntities);
        }else{
            allEntities.setEntities(new ArrayList<>(0));
        }


        return allEntities;
    }

    <T extends Entity> Collection<T> getAll(Class<T> entityClass,EntityQueryParam param, Map<String, Object> parameterMap, NgfwTemplate template) {
        if (param == null || template == null) {
            return null;
        }

        String getAllQuery = buildQuery(param);
        // Unlike getAllEntities, this lets the template map results to entityClass, runs no count
        // query, and copies the results into a new ArrayList.
        @SuppressWarnings("unchecked")
        Collection<T> results = Lists.newArrayList(template.query(entityClass, getAllQuery , parameterMap));
        //Converting explicitly to Collection<T> from EntityCollection<T>.
        return results;
    }

    FilterProcessor getFilterProcessor(String entityClassName, FilterProcessorFactory factory) {
        if ((entityClassName == null) || (factory == null)) {
            return null;
        }
        return factory.filterProcessorFor(entityClassName);
    }

    String buildQuery(EntityQueryParam param) {
        if ((param == null) || StringUtils.isBlank(param.getQuery())) {
            return null;
        }

        StringBuilder queryBuilder = new StringBuilder(param.getQuery());

        queryBuilder.append(param.getReturnClause());

        // When paging without an explicit sort, order by name
        boolean isDefaultSort = (param.getSkip() != null && param.getSkip() > 0) || (param.getLimit() != null && param.getLimit() > 0);

        // Example: with no sortBy, skip 20 and limit 10, the base query and return clause are
        // followed by " ORDER BY n.name SKIP 20 LIMIT 10". When skip and limit are both null or 0,
        // none of these clauses are added.
        queryBuilder = appendOrderBy(queryBuilder, param.getSortBy(), isDefaultSort);
        queryBuilder = appendSkip(queryBuilder, param.getSkip());
        queryBuilder = appendLimit(queryBuilder, param.getLimit());

        Utils.checkQueryForCypherInjection(queryBuilder);
        return queryBuilder.toString();
    }

    StringBuilder appendOrderBy(StringBuilder queryBuilder, Collection<String> sortBy, boolean isDefaultSort) {
        if (sortBy == null || sortBy.isEmpty()) {
            if (isDefaultSort) {
                queryBuilder.append(" ORDER BY n.name");
            }
            return queryBuilder;
        }

        Iterator<String> sortIterator=sortBy.iterator();

        boolean isFirstField= true;

        while(sortIterator.hasNext()) {
            String sortByField = sortIterator.next();
            sortByField = sortByField.trim();

            // A leading "-" asks for descending order. Only the first minus is stripped, so
            // "--name" leaves "-name", which fails the pattern and is skipped.
            boolean startsWithMinus = sortByField.startsWith("-");
            if(startsWithMinus) {
                sortByField = sortByField.substring(sortByField.indexOf("-")+1);
            }

            if(!pattern.matcher(sortByField).matches()){
                continue;
            }

            // ORDER BY is written only once a field passes the pattern, so if every field is
            // rejected no ORDER BY appears. Example: ["-name", " type "] gives " ORDER BY n.name
            // DESC, n.type".
            if(isFirstField) {
                queryBuilder.append(" ORDER BY ");
                queryBuilder.append("n.");
                isFirstField=false;
            } else {
                queryBuilder.append(", n.");
            }

            queryBuilder.append(startsWithMinus?sortByField+" DESC":sortByField);
        }
        return queryBuilder;
    }

    StringBuilder appendSkip(StringBuilder queryBuilder, Long skip) {
        if ((skip == null) || (skip <= 0)) {
            return queryBuilder;
        }
        queryBuilder.append(" SKIP ");
        queryBuilder.append(skip.toString());
        return queryBuilder;
    }

    StringBuilder appendLimit (StringBuilder queryBuilder, Long limit) {
        if ((limit == null) || (limit <= 0)) {
            return queryBuilder;
        }
        queryBuilder.append(" LIMIT ");
        queryBuilder.append(limit.toString());
        return queryBuilder;
    }


    /**
     * Counts matches of the base query alone, ignoring sort, skip and limit. For full-text-search
     * params the search call is spliced between the query and RETURN, and distinct params count
     * distinct nodes.
     */
    long getCount(EntityQueryParam param, Map<String, Object> parameterMap, NgfwTemplate template){
        String countQuery=null;
        if(param.isFTS()) {
            countQuery = String.format("%s" + param.getSearchCall() + " RETURN COUNT(DISTINCT n) AS c", param.getQuery());
        } else if (param.isDistinct()) {
            countQuery = String.format("%s RETURN COUNT(DISTINCT n) AS c", param.getQuery());
        } else {
            countQuery = String.format("%s RETURN COUNT(n) AS c", param.getQuery());
        }
        Integer initialDepth = (Integer) parameterMap.get("depth");
        // Depth is set to 0 for the count and then restored. Map.replace acts only when the key
        // already exists, so a map without a depth entry is left unchanged.
        parameterMap.replace("depth", 0);
        // getOnlyElement with a default gives null when there are no rows, and throws
        // IllegalArgumentException when there is more than one row.
        Map<String, Object> result = (Map<String, Object>)Iterables.getOnlyElement(template.query(countQuery, parameterMap), null);
        parameterMap.replace("depth", initialDepth);
        return (Long)result.get("c");
    }
}
