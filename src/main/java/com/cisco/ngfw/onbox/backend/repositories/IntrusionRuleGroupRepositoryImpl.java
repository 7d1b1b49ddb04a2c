/*
 * Stores intrusion rule groups in two places and keeps them in step. Each write goes first to the
 * configuration entity repository, then mirrors the result into the Snort tables through
 * customRuleGroupDbOperations, and finally marks a Snort deployment as needed. Reads load a SQL
 * template from the classpath once and cache it in a static field. They fill its placeholders with
 * a WHERE clause, an ORDER BY clause and a LIMIT/OFFSET clause, then map the rows with a counting
 * extractor. Lookups by uuid, by name and by sets of names or uuids all become filter criteria
 * passed through getAll.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.backend.repositories.annotations.WriteLock;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.CustomRuleGroupDbOperations;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.deploy.tasks.NextDeploymentConfigurator;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.cisco.ngfw.utils.UUIDUtils;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class IntrusionRuleGroupRepositoryImpl extends LSPDbOperationsRepository<IntrusionRuleGroup> implements IntrusionRuleGroupRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionRuleGroupRepositoryImpl.class);

	/**
	 * Classpath path of the SQL template; it is read on the first query only.
	 */
	@Value("${getAllRuleGroups.location}")
	private String getAllRuleGroupsFileLocation;

	protected RowMapper<IntrusionRuleGroup> ruleGroupRowMapper;

	/**
	 * Holds the comment-stripped template after the first successful load, shared by all
	 * instances.
	 */
	private static String selectAllRuleGroupsQuery;

	private static final String OR = " OR ";
	/**
	 * The search value is bound twice, once per placeholder, and joined into the LIKE pattern by
	 * SQL concatenation. This gives a substring match on name or description without putting the
	 * value into the SQL text.
	 */
	private static final String FTS_CLAUSE = "(name LIKE '%'||?||'%' OR description LIKE '%'||?||'%')";

	private static final String LIMIT_CLAUSE = " LIMIT %s ";
	private static final String OFFSET_CLAUSE = " OFFSET %s ";
	private static final String NAME = "name";
	private static final String UUID = "uuid";
	/**
	 * A limit of -1 is turned into this value, so getAll(param) yields at most 10 rows per query.
	 */
	public static final long DEFAULT_QUERY_LIMIT = 10;

	private final ConfigurationEntityRepository configurationEntityRepository;
	private final CustomRuleGroupDbOperations customRuleGroupDbOperations;
	private final NextDeploymentConfigurator deploymentConfigurator;
	/**
	 * Only "name" is an accepted sort key, matched after upper-casing; other keys are dropped
	 * without error.
	 */
	private static final Map<String, String> SORT_CRITERIA_LOOK_UP = ImmutableMap.of("NAME", "name");

	@Autowired
	public IntrusionRuleGroupRepositoryImpl(ConfigurationEntityRepository configurationEntityRepository, CustomRuleGroupDbOperations customRuleGroupDbOperations, SnortDbOperations dbOperations, NextDeploymentConfigurator deploymentConfigurator) {
		super(dbOperations);

		this.configurationEntityRepository = configurationEntityRepository;
		this.customRuleGroupDbOperations = customRuleGroupDbOperations;
		this.deploymentConfigurator = deploymentConfigurator;
	}

	/**
	 * Each template line is cut at its first "--" and the newline is kept, so "FROM t -- note"
	 * becomes "FROM t " followed by a newline.
	 */
	private synchronized String getRuleGroupsQuery() throws IOException {
		if (selectAllRuleGroupsQuery == null) {
			Resource resource = new ClassPathResource(getAllRuleGroupsFileLocation);
			InputStream inputStream = resource.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder srb = new StringBuilder();
			// strip SQL line comments from the query template
			reader.lines().forEach(line -> {
				srb.append(line.split("--")[0] + "\n");
			});

			selectAllRuleGroupsQuery = srb.toString();
		}
		return selectAllRuleGroupsQuery;
	}


	@Override
	@Transactional
	@WriteLock(timeout = 30000)
	public IntrusionRuleGroup create(@NotNull IntrusionRuleGroup intrusionRuleGroup, @NotNull RepositoryParam<?> param) {
		// A new group always starts with no contained rules, whatever the caller supplied.
		intrusionRuleGroup.setContainedRules(new TreeSet<>());
		// The entity repository creates the group first, and its returned object is what gets
		// written to the Snort tables.
		IntrusionRuleGroup createdGroup = configurationEntityRepository.create(IntrusionRuleGroup.class, intrusionRuleGroup, param);
		customRuleGroupDbOperations.insertRuleGroup(createdGroup);
		deploymentConfigurator.enableSnortDeployment();
		return createdGroup;
	}

	@Override
	@Transactional
	@WriteLock(timeout = 30000)
	public IntrusionRuleGroup delete(@NotNull String uuid, @NotNull RepositoryParam<?> param) {
		// Removes the entity first, then the Snort rows with the same uuid.
		IntrusionRuleGroup groupToBeDeleted = configurationEntityRepository.delete(IntrusionRuleGroup.class, uuid, param);
		customRuleGroupDbOperations.deleteRuleGroup(uuid);
		deploymentConfigurator.enableSnortDeployment();
		return groupToBeDeleted;
	}

	@Override
	@Transactional
	@WriteLock(timeout = 30000)
	public IntrusionRuleGroup update(@NotNull IntrusionRuleGroup intrusionRuleGroup, @NotNull RepositoryParam<?> param) {
		IntrusionRuleGroup updatedGroup = configurationEntityRepository.update(IntrusionRuleGroup.class, intrusionRuleGroup, param);
		customRuleGroupDbOperations.updateRuleGroup(updatedGroup);
		deploymentConfigurator.enableSnortDeployment();
		return updatedGroup;
	}

	@Override
	@Transactional(readOnly = true)
	@ReadLock(timeout = 30000)
	public EntityList<IntrusionRuleGroup> getAll(Collection<String> sortBy, long skip, long limit, @NotNull RepositoryParam<?> repositoryParam) {
		return getAllRuleGroups(sortBy, skip, limit, repositoryParam);
	}

	@Override
	@Transactional(readOnly = true)
	@ReadLock(timeout = 30000)
	public EntityList<IntrusionRuleGroup> getAll(@NotNull RepositoryParam<?> param) {
		// With skip and limit at -1, the query has no OFFSET and is capped at DEFAULT_QUERY_LIMIT
		// rows.
		return getAllRuleGroups(ConfigurationEntityRepository.NO_SORT, -1L, -1L, param);
	}

	@Override
	@Transactional(readOnly = true)
	@ReadLock(timeout = 30000)
	public IntrusionRuleGroup getObjectByUuid(@NotEmpty String uuid, @NotNull RepositoryParam<?> param) {
		if (StringUtils.isEmpty(uuid)) {
			return null;
		}

		// The uuid filter goes on a fresh RepositoryParam, so the caller's param object does not
		// get its filter list replaced.
		RepositoryParam<?> copyParam = new RepositoryParam<>();
		copyParam.copyParamsFrom(param);
		List<FilterCriteria> filterCriterias = new ArrayList<>();
		FilterCriteria filterCriteria = new FilterCriteria(UUID, uuid, ":");
		filterCriterias.add(filterCriteria);
		copyParam.setFilterCriterias(filterCriterias);
		Collection<IntrusionRuleGroup> ruleGroups = getAll(copyParam).getEntities();
		// Exactly one match is required; zero or several matches log and return null.
		if (ruleGroups.size() == 1) {
			return ruleGroups.iterator().next();
		} else {
			LOGGER.info(String.format("Unable to find ruleGroups with uuid %s", uuid));
			return null;
		}
	}

	@Override
	@Transactional(readOnly = true)
	@ReadLock(timeout = 30000)
	public IntrusionRuleGroup getObjectByName(@NotNull String name, @NotNull RepositoryParam<?> param) {
		if (StringUtils.isEmpty(name)) {
			return null;
		}

		List<FilterCriteria> filterCriterias = new ArrayList<>();
		FilterCriteria filterCriteria = new FilterCriteria(NAME, name, ":");
		filterCriterias.add(filterCriteria);
		// Unlike the uuid lookup, this replaces the filter list on the caller's own param, and the
		// name filter stays on it after return.
		param.setFilterCriterias(filterCriterias);

		// Names are compared upper-cased, so "Foo" and "FOO" both match; two such groups give two
		// rows, and the method returns null.
		Collection<IntrusionRuleGroup> ruleGroups = getAll(param).getEntities();
		if (ruleGroups.size() == 1) {
			return ruleGroups.iterator().next();
		} else {
			LOGGER.info(String.format("Unable to find ruleGroups with name %s", name));
			return null;
		}
	}

	@Override
	@ReadLock(timeout = 21000)
	@Transactional(readOnly = true)
	public Collection<IntrusionRuleGroup> getCustomRuleGroupsByNames(Collection<String> groupNames,
																	 RepositoryParam<?> repositoryParam) {
		if (CollectionUtils.isEmpty(groupNames)) {
			return new ArrayList<>();
		}

		RepositoryParam<?> copyParam = new RepositoryParam<>();
		copyParam.copyParamsFrom(repositoryParam);
		List<FilterCriteria> filterCriterias = new ArrayList<>();
		// Each name becomes an EQUALS-style criterion, and together they form one IN list. The
		// system-defined criterion forms a separate group joined with AND.
		groupNames.forEach(name -> {
			FilterCriteria filterCriteria = new FilterCriteria(NAME, name, ":");
			filterCriterias.add(filterCriteria);
		});
		//only custom (non system-defined) groups
		FilterCriteria filterCriteria = new FilterCriteria("issystemdefined", "false", ":");
		filterCriterias.add(filterCriteria);
		copyParam.setFilterCriterias(filterCriterias);
		// At most 500 groups are returned, whatever the number of names.
		return getAll(ConfigurationEntityRepository.NO_SORT, -1L, 500L, copyParam).getEntities();
	}

	@Override
	@ReadLock(timeout = 21000)
	@Transactional(readOnly = true)
	public Collection<IntrusionRuleGroup> getCustomRuleGroupsByUuids(Collection<String> groupUuids, RepositoryParam<?> repositoryParam) {
		if (CollectionUtils.isEmpty(groupUuids)) {
			return new ArrayList<>();
		}

		RepositoryParam<?> copyParam = new RepositoryParam<>();
		copyParam.copyParamsFrom(repositoryParam);
		List<FilterCriteria> filterCriterias = new ArrayList<>();
		groupUuids.forEach(id -> {
			FilterCriteria filterCriteria = new FilterCriteria(UUID, id, ":");
			filterCriterias.add(filterCriteria);
		});
		//only custom (non system-defined) groups
		FilterCriteria filterCriteria = new FilterCriteria("issystemdefined", "false", ":");
		filterCriterias.add(filterCriteria);
		copyParam.setFilterCriterias(filterCriterias);
		return getAll(ConfigurationEntityRepository.NO_SORT, -1L, 500L, copyParam).getEntities();
	}

	@Override
	@Transactional(readOnly = true)
	@ReadLock(timeout = 30000)
	public Map<String, String> getIdNameMapping() {
		// Runs straight on the Snort tables; the map is keyed by group id.
		return snortDbOperations.getTemplate().query(SELECT_ID_NAME, ID_NAME_RSE);
	}

	@Override
	@Transactional
	@WriteLock(timeout = 30000)
	public void reExportAllIntrusionRuleGroups() {
		// Inserts every group held by the entity repository into the Snort tables again.
		EntityList<IntrusionRuleGroup> groupsInDb = configurationEntityRepository.getAll(IntrusionRuleGroup.class, RepositoryParam.internal());
		groupsInDb.getEntities().forEach(customRuleGroupDbOperations::insertRuleGroup);
	}

	private static final IDNameRSE ID_NAME_RSE = new IDNameRSE();
	private static final String SELECT_ID_NAME = String.format("SELECT DISTINCT group_id, group_name FROM %s", "rule_groups");

	private static class IDNameRSE implements ResultSetExtractor<Map<String, String>> {
		@Override
		public Map<String, String> extractData(ResultSet rs) throws SQLException, DataAccessException {
			Map<String, String> idNames = new HashMap<>();
			while (rs.next()) {
				// If one id appears with two names, the later row overwrites the earlier one in
				// the map.
				idNames.put(rs.getString("group_id"), rs.getString("group_name"));
			}
			return idNames;
		}
	}


	private EntityList<IntrusionRuleGroup> getAllRuleGroups(Collection<String> sortBy, Long skip, Long limit, RepositoryParam<?> repositoryParam) {
		// The result is looked up below by the keys "name", "uuid", "fts" and "issystemdefined".
		Map<String, List<FilterCriteria>> filters = IntrusionPolicyUtils.transformFilterCriterias(repositoryParam);
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> queryParameters = new ArrayList<>();

		try {
			queryBuilder.append(getRuleGroupsQuery());
		} catch (IOException e) {
			LOGGER.error("Failed to find getAllRuleGroupsFile", e);
			throw new ApplicationException("GENERAL.unknownError", new String[]{});
		}

		//Generate where clause
		StringBuilder ruleGroupFilterBuilder = new StringBuilder();
		// Each call appends its bound values to queryParameters in the same order as its
		// placeholders. The call order therefore fixes both the clause order and the parameter
		// order, and the two must stay aligned.
		setFilteringOnGroups(filters, ruleGroupFilterBuilder, queryParameters, NAME, "name");
		setFilteringOnGroups(filters, ruleGroupFilterBuilder, queryParameters, "uuid", "id");
		setFilteringOnGroups(filters, ruleGroupFilterBuilder, queryParameters, "fts", null);
		setFilteringOnGroups(filters, ruleGroupFilterBuilder, queryParameters, "issystemdefined", "system_defined");
		//Generate Order By clause and limit clause
		StringBuilder orderByClauseBuilder = new StringBuilder();
		// With no sort keys at all, results are ordered by name ascending.
		if (CollectionUtils.isEmpty(sortBy)) {
			orderByClauseBuilder.append(" ORDER BY name ASC");
		} else {
			for (String criteria : sortBy) {
				if (StringUtils.isEmpty(criteria)) {
					continue;
				}
				String temp = criteria;
				boolean asc = true;
				// A leading "-" means descending. For example, ["-name", "foo"] gives " ORDER BY
				// name DESC ", and "foo" is ignored. If every key is unknown, the ORDER BY is
				// empty and no default order is used.
				if (StringUtils.equals(String.valueOf(criteria.charAt(0)), "-")) {
					temp = criteria.substring(1);
					asc = false;
				}
				if (SORT_CRITERIA_LOOK_UP.containsKey(temp.toUpperCase())) {
					orderByClauseBuilder.append(orderByClauseBuilder.length() == 0 ? " ORDER BY " : ", ");
					orderByClauseBuilder.append(SORT_CRITERIA_LOOK_UP.get(temp.toUpperCase()));
					orderByClauseBuilder.append(asc ? " ASC " : " DESC ");
				}
			}
		}

		StringBuilder limitClauseBuilder = new StringBuilder();
		// The ORDER BY clause is repeated inside the limit clause. For example, empty sortBy,
		// limit 20 and skip 40 give " ORDER BY name ASC  LIMIT 20  OFFSET 40 ".
		limitClauseBuilder.append(orderByClauseBuilder.toString()).append(String.format(LIMIT_CLAUSE, (limit != -1L) ? limit : DEFAULT_QUERY_LIMIT));
		if (skip != -1L) {
			limitClauseBuilder.append(String.format(OFFSET_CLAUSE, skip));
		}

		// The template is used as a format string with three arguments: the WHERE clause, then
		// order-plus-limit, then the ORDER BY alone. Any literal percent sign in the template must
		// therefore be written as %%. The LIKE percent signs in FTS_CLAUSE are safe because they
		// arrive as an argument. Blank lines are then removed.
		String queryAllGroups = String.format(queryBuilder.toString(), ruleGroupFilterBuilder.toString(), limitClauseBuilder.toString(), orderByClauseBuilder.toString()).trim().replaceAll("(?m)^[ \t]*\r?\n", "");
		// The extractor gets the effective page size, 10 when limit is -1, and keeps a count that
		// becomes the list's total.
		CountableRowMapperResultSetExtractor<IntrusionRuleGroup> rgse = new CountableRowMapperResultSetExtractor<>(new IntrusionRuleGroupRowMapperSnort3(new IntrusionPolicyGroupsResultSetExtractorSnort3()),
				(limit == -1L) ? (int) DEFAULT_QUERY_LIMIT : limit.intValue());
		Collection<IntrusionRuleGroup> ruleGroups = getTemplate().query(queryAllGroups, queryParameters.toArray(), rgse);
		return asEntityList(ruleGroups, rgse.getCount());
	}

	/**
	 * Builds one parenthesised group for one filter key. The first group opens the WHERE clause,
	 * and each later group is joined with AND.
	 */
	private void setFilteringOnGroups(Map<String, List<FilterCriteria>> filters, StringBuilder ruleFilterBuilder, List<Object> queryParameters, String filter, String filterClause) {
		List<FilterCriteria> filterCriteriaList = filters.get(filter);

		if (CollectionUtils.isEmpty(filterCriteriaList)) {
			return;
		}
		StringBuilder innerStringBuilder = new StringBuilder();
		// Only SIMILAR criteria are used, each adding two parameters. For example, "a" and "b"
		// give two FTS clauses joined by OR, with the parameters a, a, b, b.
		if ("fts".equals(filter)) {
			Iterator<FilterCriteria> iterator = filterCriteriaList.iterator();
			StringBuilder ftsClauseBuilder = new StringBuilder();
			while(iterator.hasNext()) {
				FilterCriteria filterCriteria = iterator.next();
				if (FilterCriteria.Operator.SIMILAR.equals(filterCriteria.getOperator())) {
					ftsClauseBuilder.append(FTS_CLAUSE);
					if(iterator.hasNext()) {
						ftsClauseBuilder.append(OR);
					}
					queryParameters.add(filterCriteria.getValue());
					queryParameters.add(filterCriteria.getValue());
				}
			}
			innerStringBuilder.append(ftsClauseBuilder.toString());
		} else if ("issystemdefined".equals(filter)) {
			Iterator<FilterCriteria> iterator = filterCriteriaList.iterator();
			StringBuilder systemDefinedClauseBuilder = new StringBuilder();
			while(iterator.hasNext()) {
				FilterCriteria filterCriteria = iterator.next();
				systemDefinedClauseBuilder.append(String.join(" ", "system_defined", "=", "?"));
				queryParameters.add(toSystemDefinedFlag(filterCriteria.getValue()));
				if(iterator.hasNext()) {
					systemDefinedClauseBuilder.append(OR);
				}
			}
			innerStringBuilder.append(systemDefinedClauseBuilder.toString());
		} else {
			// EQUALS criteria become an IN list. For name, each value is upper-cased in place on
			// the criterion and the column is wrapped in UPPER. For example, "Foo" and "bar" give
			// "UPPER(name) IN ( ? , ? ) " with FOO and BAR bound.
			String equalsFilterList = filterCriteriaList.stream().filter(filterCriteria -> FilterCriteria.Operator.EQUALS.equals(filterCriteria.getOperator())).
					map(filterCriteria -> {
						if(NAME.equals(filter)) {
							filterCriteria.setValue(filterCriteria.getValue().toUpperCase());
						}
						queryParameters.add(filterCriteria.getValue());
						return " ? ";
					}).collect(Collectors.joining(","));
			if (StringUtils.isNotEmpty(equalsFilterList)) {
				if(NAME.equals(filter)) {
					innerStringBuilder.append("UPPER(").append(filterClause).append(") IN (").append(equalsFilterList).append(") ");
				} else {
					innerStringBuilder.append(filterClause).append(" IN (").append(equalsFilterList).append(") ");
				}
			}

			// NOTEQUALS values are not upper-cased, so a NOT IN on name is case-sensitive. It is
			// joined to any IN list with AND.
			String notEqualsFilterList = filterCriteriaList.stream().filter(filterCriteria -> FilterCriteria.Operator.NOTEQUALS.equals(filterCriteria.getOperator())).
					map(filterCriteria -> {
						queryParameters.add(filterCriteria.getValue());
						return " ? ";
					}).collect(Collectors.joining(","));

			if (StringUtils.isNotEmpty(notEqualsFilterList)) {
				if (innerStringBuilder.length() != 0) {
					innerStringBuilder.append(" AND ");
				}
				innerStringBuilder.append(filterClause).append(" NOT IN (").append(notEqualsFilterList).append(") ");
			}
		}
		if (innerStringBuilder.length() != 0) {
			ruleFilterBuilder.append(ruleFilterBuilder.length() == 0 ? " WHERE ( " : " AND ( ").append(innerStringBuilder.toString()).append(") ");
		}
	}

	/**
	 * Returns TRUE for "true" in any case or for "1" after trimming; null, blank and any other
	 * value give FALSE.
	 */
	private static Boolean toSystemDefinedFlag(String value) {
		String trimmed = StringUtils.trimToEmpty(value);
		return Boolean.valueOf("true".equalsIgnoreCase(trimmed) || "1".equals(trimmed));
	}

	

	@Override
	public List<String> getUniqueRulesForGroup(String groupUuid) {
		// Returns the rule ids of this group that occur in exactly one rule_group_actions row
		// across all groups.
		return snortDbOperations.getTemplate().query(QUERY_ORPHAN_RULE, (rs, rowNum) -> rs.getString(1), groupUuid);
	}

	@Override
	public List<String> getPolicyUuidsWithGroupEnabled(String groupUuid) {
    // The stored policy uuids are converted from their SQLite string form by
    // UUIDUtils.fromSqliteUuidString.
    return snortDbOperations
      .getTemplate()
      .query(QUERY_PARENT_POLICIES, (rs, rowNum) -> rs.getString(1), groupUuid)
      .stream()
      .map(UUIDUtils::fromSqliteUuidString)
      .collect(Collectors.toList());
	}

	private static final String QUERY_ORPHAN_RULE = "WITH impRules AS (" +
			"SELECT ips_rule_id " +
			"    FROM rule_group_actions " +
			"    WHERE group_id = ?) " +
			"SELECT ips_rule_id " +
			"    FROM rule_group_actions " +
			"    WHERE ips_rule_id IN impRules " +
			"    GROUP BY ips_rule_id HAVING COUNT(*) == 1;";

	private static final String QUERY_PARENT_POLICIES = "SELECT DISTINCT policy_uuid " +
			"FROM ips_rule_group_overrides " +
			"WHERE group_uuid_standard = ?;";
}
