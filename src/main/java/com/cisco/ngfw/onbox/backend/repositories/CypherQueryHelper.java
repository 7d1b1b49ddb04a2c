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
 * Helper functions for construction and execution of Cypher Queries.
 */
@Component
class CypherQueryHelper {

	/**
	 * Sort fields must be plain identifiers after an optional leading minus; anything else is
	 * silently dropped rather than spliced into the ORDER BY clause.
	 */
	private static final Pattern pattern = Pattern.compile("^[a-zA-Z_][a-zA-Z_0-9]*$");
	private static final Logger logger = LoggerFactory.getLogger(CypherQueryHelper.class);


	/**
	 * Get a list of Entities of the specified class, using the given query parameters.
	 * @param entityClass - the class of the requested entities
	 * @param param - EntityQueryParam object
	 * @param parameterMap - map parameter to the query. Note: the map may be updated (eg depth) by the method.
	 * @param ngfwTemplate - NgfwTemplate for the SDN graph.
	 * @param <T> - Entity classification
	 * @return - EntityList<T extends Entity> or NULL in case of an error (param or ngfwTemplate is NULL)
	 */
	<T extends Entity> EntityList<T> getAllEntities(Class<T> entityClass,
													EntityQueryParam param,
													Map<String, Object> parameterMap,
													NgfwTemplate ngfwTemplate) {
		if (param == null || ngfwTemplate == null) {
			return null;
		} else {
			EntityList<T> allEntities = new EntityList<>();
			allEntities.setCount(getCount(param, parameterMap, ngfwTemplate));
			// The page query runs only when the count is positive, so an empty result costs one
			// round trip instead of two.
			if (0 < allEntities.getCount()) {
				String getAllQuery = buildQuery(param);
				Result result = ngfwTemplate.query(getAllQuery, parameterMap);
				List<T> wantedEntities = new ArrayList<>();
				for (Map<String, Object> row : result) {
					// Each row must carry the entity under the column "n", matching the n alias
					// used by the return and ORDER BY clauses.
					wantedEntities.add((T) row.get("n"));
				}
				allEntities.setEntities(wantedEntities);
			} else {
				allEntities.setEntities(new ArrayList<T>(0));
			}
			return allEntities;
		}
	}

	/**
	 * Get a list of Entities of the specified class, using the given query parameters.
	 * @param entityClass - the class of the requested entities
	 * @param param - EntityQueryParam object
	 * @param parameterMap - map parameter to the query. Note: the map may be updated (eg depth) by the method.
	 * @param ngfwTemplate - NgfwTemplate for the SDN graph.
	 * @param <T> - Entity classification
	 * @return - Collection<T extends Entity> or NULL in case of an error (param or ngfwTemplate is NULL)
	 */
	<T extends Entity> Collection<T> getAll(Class<T> entityClass,
											EntityQueryParam param,
											Map<String, Object> parameterMap,
											NgfwTemplate ngfwTemplate) {
		if (param == null || ngfwTemplate == null) {
			return null;
		} else {
			String getAllQuery = buildQuery(param);
			Collection<T> results = (Collection<T>) Lists.newArrayList(ngfwTemplate.query(entityClass, getAllQuery, parameterMap));
			return results;
		}
	}

	FilterProcessor getFilterProcessor(String entityClassName, FilterProcessorFactory filterProcessorFactory) {
		if (entityClassName == null || filterProcessorFactory == null)
			return null;
		return filterProcessorFactory.filterProcessorFor(entityClassName);
	}

	/**
	 * Build the cypher query string for the supplied query parameters.
	 * @param param - EntityQueryParam.
	 * @return - Query string or NULL in case of an error (param is NULL)
	 */
	String buildQuery(EntityQueryParam param) {
		if (param == null || StringUtils.isBlank(param.getQuery()))
			return null;

		StringBuilder queryBuilder = new StringBuilder(param.getQuery());
		queryBuilder.append(param.getReturnClause());

		// A stable order is forced whenever skip or limit is set, because pages are otherwise
		// unordered and could overlap or miss rows; with neither set no ORDER BY is added.
		boolean isDefaultSort = (param.getSkip() != null && param.getSkip() > 0) || (param.getLimit() != null && param.getLimit() > 0);
		queryBuilder = appendOrderBy(queryBuilder, param.getSortBy(), isDefaultSort);
		queryBuilder = appendSkip(queryBuilder, param.getSkip());
		queryBuilder = appendLimit(queryBuilder, param.getLimit());

		// reject queries carrying Cypher injection
		Utils.checkQueryForCypherInjection(queryBuilder);
		return queryBuilder.toString();
	}


	/**
	 * Append "order by" field sequence.
	 * @param queryBuilder
	 * @param sortBy
	 * @return
	 */
	StringBuilder appendOrderBy(StringBuilder queryBuilder, Collection<String> sortBy, boolean isDefaultSort) {
		if (sortBy != null && !sortBy.isEmpty()) {
			Iterator<String> sortIterator = sortBy.iterator();
			boolean isFirstField = true;
			while (sortIterator.hasNext()) {
				String sortByField =sortIterator.next();
				sortByField = sortByField.trim();
				boolean startsWithMinus = sortByField.startsWith("-");
				if (startsWithMinus) {
					// Only the first minus is removed, so "--name" leaves "-name", which fails the
					// pattern and is dropped.
					sortByField = sortByField.substring(sortByField.indexOf("-") + 1);
				}
				if (pattern.matcher(sortByField).matches()) {
					// ORDER BY is written only once the first valid field is seen, so a list where
					// every field is rejected adds nothing, and no default sort is applied either.
					if (isFirstField) {
						queryBuilder.append(" ORDER BY ");
						queryBuilder.append("n.");
						isFirstField = false;
					} else {
						queryBuilder.append(", n.");
					}
					queryBuilder.append(startsWithMinus ? sortByField + " DESC" : sortByField);
				}
			}
		} else if (isDefaultSort){
			queryBuilder.append(" ORDER BY n.name");
		}
		return queryBuilder;
	}

	/**
	 * Append "skip" value sequence.
	 * @param queryBuilder
	 * @param skip
	 * @return
	 */
	StringBuilder appendSkip(StringBuilder queryBuilder, Long skip) {
		// Zero or negative skip adds nothing rather than emitting SKIP 0.
		if (skip == null || skip <= 0) {
			return queryBuilder;
		}
		queryBuilder.append(" SKIP ");
		queryBuilder.append(skip.toString());
		return queryBuilder;
	}

	/**
	 * Append "limit" value sequence.
	 * @param queryBuilder
	 * @param limit
	 * @return
	 */
	StringBuilder appendLimit(StringBuilder queryBuilder, Long limit) {
		if (limit == null || limit <= 0) {
			return queryBuilder;
		}
		queryBuilder.append(" LIMIT ");
		queryBuilder.append(limit.toString());
		return queryBuilder;
	}

	/**
	 * get count in an output list.
	 * @param param : EntityQueryParam object
	 * @param parameterMap : Parameters to the query
	 * @param ngfwTemplate : NgfwTemplate for the SDN graph.
	 * @return
	 */
	long getCount(EntityQueryParam param, Map<String, Object> parameterMap, NgfwTemplate ngfwTemplate) {
		String countQuery = null;
		if (param.isFTS()) {
			// The search call is appended straight after the base query, so the count matches the
			// same nodes as a full-text search page.
			countQuery = String.format("%s" + param.getSearchCall() + " RETURN COUNT(DISTINCT n) AS c", param.getQuery());
		} else if (param.isDistinct()) {
			countQuery = String.format("%s RETURN COUNT(DISTINCT n) AS c", param.getQuery());
		} else {
			countQuery = String.format("%s RETURN COUNT(n) AS c", param.getQuery());
		}

		// The caller's depth is saved so it can be put back after the count query runs with depth
		// 0; the map is shared with the page query that follows.
		Integer initialDepth = (Integer) parameterMap.get("depth");

		// replace only acts if the key is already present, so a map without "depth" is left
		// without it, and the restore below is skipped the same way.
		parameterMap.replace("depth", 0);
		Map<String, Object> result = Iterables.getOnlyElement(ngfwTemplate.query(countQuery, parameterMap), null);
		parameterMap.replace("depth", initialDepth);

		// Assumes the count query returned exactly one row; getOnlyElement yields null on no rows
		// and throws on more than one.
		return (Long) result.get("c");
	}
}
