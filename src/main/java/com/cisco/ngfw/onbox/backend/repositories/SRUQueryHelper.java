/*
 * Builds and runs sorted, paged Cypher read queries for SRU entities. getAllEntitiesMap logs the
 * parameters, asks buildQuery for the full text and runs it through the template, returning null
 * rather than an empty result. buildQuery adds the return clause and the variables d, o, p and b
 * to the caller's query, then ORDER BY, SKIP and LIMIT, and passes the result through the Cypher
 * injection check before returning it.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SRUQueryHelper extends CypherQueryHelper {
    /**
     * Sort fields must be bare identifiers. A value such as "n.msg" or "a b" fails the match and
     * is dropped without any error.
     */
    private static final Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]*$");
    private static final Logger logger = LoggerFactory.getLogger(SRUQueryHelper.class);
    /**
     * Used when no positive limit is given, so an unbounded request still returns at most 10 rows.
     */
    public static final long DEFAULT_LIMIT_GET_QUERY = 10L;

    public Iterable<Map<String, Object>> getAllEntitiesMap(EntityQueryParam param, Map<String, Object> parameterMap, NgfwTemplate template) {
        if (param == null || template == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder("");
        if (parameterMap != null) {
            for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
                // This key:value text is used only for the debug log line; the query itself
                // receives the map.
                sb.append(entry.getKey() + ":" + entry.getValue().toString());
                sb.append(", ");
            }
        }
        logger.debug("query [" + param.getQuery() + "] paramMap [" + sb.toString() + "]");
        String getAllQuery = buildQuery(param);
        Iterable<Map<String, Object>> resultSet = template.query(getAllQuery, parameterMap).queryResults();
        // An empty result comes back as null, so callers must check for null rather than for an
        // empty iterable.
        if (!resultSet.iterator().hasNext()) {
            return null;
        }

        return resultSet;
    }

    public String buildQuery(EntityQueryParam param) {
        if (param == null || StringUtils.isBlank(param.getQuery())) {
            return null;
        }

        StringBuilder queryBuilder = new StringBuilder(param.getQuery());
        queryBuilder.append(param.getReturnClause());
        // d and o are returned alongside the caller's columns; appendOrderBy sorts on d.ruleState
        // and o.ruleState.
        queryBuilder.append(", d, o, p, b");
        queryBuilder = appendOrderBy(queryBuilder, param.getSortBy());
        queryBuilder = appendSkip(queryBuilder, param.getSkip());
        queryBuilder = appendLimit(queryBuilder, param.getLimit());

        Utils.checkQueryForCypherInjection(queryBuilder);
        return queryBuilder.toString();
    }

    public StringBuilder appendOrderBy(StringBuilder queryBuilder, Collection<String> sortBy) {
        if (sortBy == null || sortBy.isEmpty()) {
            // With no sort fields the results are ordered by n.gid, then n.sid. If every given
            // field fails the pattern, no ORDER BY is added at all.
            queryBuilder.append(" ORDER BY n.gid, n.sid");
            return queryBuilder;
        }
        Iterator<String> sortIterator = sortBy.iterator();
        boolean isFirstField = true;
        while (sortIterator.hasNext()) {
            String sortByField = sortIterator.next();
            sortByField = sortByField.trim();
            boolean startsWithMinus = sortByField.startsWith("-");
            if (startsWithMinus) {
                // A leading minus means descending: "-sid" becomes sid with DESC. "--sid" leaves
                // "-sid", which fails the pattern and is skipped.
                sortByField = sortByField.substring(sortByField.indexOf("-") + 1);
            }
            if (!pattern.matcher(sortByField).matches()) {
                continue;
            }
            if (isFirstField) {
                queryBuilder.append(" ORDER BY ");
                isFirstField = false;
            }
            else {
                queryBuilder.append(", ");
            }
            // The two state fields map to the ruleState of d and o. For example, ["-defaultState",
            // "msg"] gives " ORDER BY d.ruleState DESC, n.msg".
            if (sortByField.equals("defaultState")) {
                queryBuilder.append(startsWithMinus?"d.ruleState DESC":"d.ruleState");
            }
            else if (sortByField.equals("overrideState")) {
                queryBuilder.append(startsWithMinus?"o.ruleState DESC":"o.ruleState");
            }
            else {
                queryBuilder.append("n.");
                queryBuilder.append(startsWithMinus?(sortByField + " DESC"):sortByField);
            }
        }
        return queryBuilder;
    }

    public StringBuilder appendLimit(StringBuilder queryBuilder, Long limit) {
        // A null, zero or negative limit falls through to the default; for example, limit 0 gives
        // " LIMIT 10" and limit 25 gives " LIMIT 25".
        if (limit != null && limit > 0)
        {
            queryBuilder.append(" LIMIT ");
            queryBuilder.append(limit.toString());
            return queryBuilder;
        }

        return queryBuilder.append(" LIMIT "+ DEFAULT_LIMIT_GET_QUERY);
    }
}
