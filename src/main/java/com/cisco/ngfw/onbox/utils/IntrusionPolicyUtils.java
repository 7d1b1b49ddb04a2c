/*
 * Supports intrusion policy handling. Static helpers format and parse gid:sid rule names, split
 * comma-separated filter criteria, and group those criteria by lower-cased key.
 * setFilteringOnRules turns each group into a parameterized WHERE fragment, and its placeholders
 * line up with the values it appends to queryParameters. Instance methods locate deploy package
 * files from the SRUVersion entity and switch the current Snort version through SnortRepository.
 * Two static caches are filled from the LSPDB tables through SnortDbOperations: one maps IPS
 * action names to numbers, the other holds rule classification names; each is locked on itself and
 * shared by every instance.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.SnortDbOperations;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SRUVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntrusionPolicyUtils.class);
    private static final String SELECT_IPS_ACTIONS = "SELECT name, value FROM LSPDB.ips_actions";
    private static final String SELECT_CLASSIFICATIONS = "SELECT DISTINCT name FROM LSPDB.classifications";
    private static final String NAME = "name";
    /**
     * Keyed by upper-cased action name. It is filled lazily on the first lookup, or on demand by
     * refreshIpsActionNumberLookupMap. Being static, it is shared by all instances and also serves
     * as its own lock.
     */
    private static final Map<String, Integer> IPS_ACTION_NUMBER_LOOKUP_MAP = new HashMap<>();
    /**
     * Holds distinct classification names from LSPDB. It is filled at construction only when Snort
     * 3 is enabled; otherwise it stays empty until refreshRuleClassTypes runs. Access is guarded
     * by synchronizing on the set itself.
     */
    private static final Set<String> RULE_CLASS_TYPES_IN_LSP = new HashSet<>();
    public static final String TALOS_PREFIX = " - Cisco Talos";

    @Value("${deploy.packages.location}")
    String deployPackagesDirectory;

    private ConfigurationEntityService configurationEntityService;
    private SnortDbOperations snortDbOperations;
    private SnortRepository snortRepository;

    @Autowired
    public IntrusionPolicyUtils(ConfigurationEntityService configurationEntityService,
            SnortDbOperations snortDbOperations, SnortRepository snortRepository) {
        this.configurationEntityService = configurationEntityService;
        this.snortDbOperations = snortDbOperations;
        this.snortRepository = snortRepository;
        // The class-type cache is loaded eagerly only here, so with Snort 2 getRuleClassTypesInLsp
        // returns an empty set until an explicit refresh.
        if (snortRepository.isSnort3Enabled()) {
            refreshRuleClassTypes();
        }
    }

    public void updateSnortVersion(boolean isSnort3Enabled, boolean isHAEnabled) {
        snortRepository.clearIsSnort3EnabledBoolean();
        // switch to the snort type opposite to the currently enabled one
        SnortRepository.SnortType snortType = isSnort3Enabled ? SnortRepository.SnortType.SNORT2 : SnortRepository.SnortType.SNORT3;
        // Version and package are both looked up for the target type, e.g. isSnort3Enabled true
        // gives the SNORT2 values. They are then stored together with the HA flag.
        String snortVersion = snortRepository.getInstalledSnortVersion(snortType);
        String snortPackage = snortRepository.getSnortPackage(snortType);
        LOGGER.info("update snort version to " + snortVersion);
        LOGGER.info("update snort package to " + snortPackage);
        snortRepository.setCurrentSnortVersion(snortVersion, snortPackage, RepositoryParam.internal(), isHAEnabled);
    }

    public static String[] parseRuleName(String ruleName) {
        if (ruleName == null) {
            return null;
        }
        // Splits gid:sid, e.g. "1:2000" gives ["1","2000"]. String.split drops trailing empty
        // strings, so "1:" yields one element and "1:2:3" yields three; both of these, like ":5",
        // fail the check below and throw.
        String[] arr = ruleName.split(":");
        if (arr.length != 2 || StringUtils.isEmpty(arr[0]) ||
              StringUtils.isEmpty(arr[1])) {
            throw new IllegalArgumentException(String.format("Invalid rule name: %s", ruleName));
        }
        return arr;
    }

    public static String getRuleNameFromGidSid(String gid, String sid) {
        if (gid == null || sid == null) {
            LOGGER.error(String.format("gid or sid is null, gid: %s sid: %s", gid, sid));
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Inverse of parseRuleName: gid "1" and sid "2000" give "1:2000".
        sb.append(gid).append(':').append(sid);
        return sb.toString();
    }

    public static String getRuleNamePlusRevFromGidSidRev(String gid, String sid, String rev) {
        if (gid == null || sid == null || rev == null) {
            LOGGER.error(String.format("gid, sid, or rev is null, gid: %s sid: %s rev: %s", gid, sid, rev));
            return null;
        }

        StringBuilder sb = new StringBuilder();
        // Same layout with the revision appended, e.g. "1:2000:3".
        sb.append(gid).append(':').append(sid).append(':').append(rev);
        return sb.toString();
    }

    public String getDeploySnortMessage(String message, boolean toggle3to2) {
        StringBuilder stringBuilder = new StringBuilder(message);
        // Appends "<from> to <to>" after the message: true means from SNORT3 to SNORT2, false
        // means the reverse.
        if (toggle3to2) {
            stringBuilder.append(SnortRepository.SnortType.SNORT3.getType())
                    .append(" to ")
                    .append(SnortRepository.SnortType.SNORT2.getType());
        } else {
            stringBuilder.append(SnortRepository.SnortType.SNORT2.getType())
                    .append(" to ")
                    .append(SnortRepository.SnortType.SNORT3.getType());
        }
        return stringBuilder.toString();
    }

    public static List<FilterCriteria> transformCommaSepFilterCriteria(final List<FilterCriteria> commaSepFilterCriteria) {
        final List<FilterCriteria> transformedCriterias = new ArrayList<>();

        if (null == commaSepFilterCriteria) {
            return transformedCriterias;
        }

        commaSepFilterCriteria.forEach(filterCriteria -> {
                // Each comma-separated token becomes its own criterion with the same key and
                // operator, e.g. value "a,b" gives two criteria. StringTokenizer skips empty
                // tokens, so "a,,b" yields two criteria and an empty value yields none. Tokens are
                // not trimmed.
                final StringTokenizer group = new StringTokenizer(filterCriteria.getValue(), ",");
                while (group.hasMoreTokens()) {
                    transformedCriterias.add(new FilterCriteria(filterCriteria.getKey(),
                            group.nextToken(), filterCriteria.getOperator().getOperator()));
                }
            });
        return transformedCriterias;
    }

    public static RepositoryParam<?> getIsSystemDefinedFalseRepoParam() {
        RepositoryParam<?> param = RepositoryParam.internal();
        // Wrapped in an ArrayList so the list handed to the param is mutable rather than a fixed
        // singleton list.
        List<FilterCriteria> fcList = new ArrayList<>(Collections.singletonList(
                new FilterCriteria("isSystemDefined", "false", ":")));
        param.setFilterCriterias(fcList);
        return param;
    }

    public String getLspPackageBySruVersion() throws NGFWApplicationException {
        // The SRUVersion entity is read by a fixed UUID, and the package path is the relocated
        // deploy directory concatenated directly with its LSP package name.
        SRUVersion sruVersionObject = configurationEntityService.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", new ServiceParam());

        String lspPackageName = Utils.relocateFile(deployPackagesDirectory) + sruVersionObject.getLspPackageName();
        File lspPackage = new File(lspPackageName);

        // Returns the absolute path only when the file exists on disk; a missing package is logged
        // and reported as null.
        if (lspPackage.exists()) {
            return lspPackage.getAbsolutePath();
        }
        LOGGER.error("Unable to locate module file: " + lspPackageName);
        return null;
    }

    public String getPackageByModuleVersion() throws NGFWApplicationException {
        SRUVersion sruVersionObject = configurationEntityService.getObjectByUuid(SRUVersion.class,
                "00000003-0000-0000-0000-000000000001", new ServiceParam());

        // Module archives follow the pattern modules-<modulesVersion>-x86_64.tgz inside the
        // relocated deploy directory. The result is null when no such file exists.
        String moduleFileName = Utils.relocateFile(deployPackagesDirectory) + "modules-"
                + sruVersionObject.getModulesVersion() + "-x86_64.tgz";
        LOGGER.info("locating module file: " + moduleFileName);
        File moduleFile = new File(moduleFileName);

        if (moduleFile.exists()) {
            return moduleFile.getAbsolutePath();
        }
        LOGGER.error("Unable to locate module file: " + moduleFileName);
        return null;
    }

    public int getActionValue(String action) {
        synchronized (IPS_ACTION_NUMBER_LOOKUP_MAP) {
            // Lookup is case-insensitive because both the cached keys and the argument are
            // upper-cased. Only names present in the cache map to a value; doesActionExist tells
            // whether a name is present.
            return getIpsActionNumberLookupMap().get(action.toUpperCase());
        }
    }

    public boolean doesActionExist(String action) {
        synchronized (IPS_ACTION_NUMBER_LOOKUP_MAP) {
            return getIpsActionNumberLookupMap().containsKey(action.toUpperCase());
        }
    }

    private Map<String, Integer> getIpsActionNumberLookupMap() {
        synchronized (IPS_ACTION_NUMBER_LOOKUP_MAP) {
            // An empty map triggers a reload, so a failed or empty query is retried on the next
            // lookup rather than kept.
            if (IPS_ACTION_NUMBER_LOOKUP_MAP.isEmpty()) {
                refreshIpsActionNumberLookupMap();
            }
            return IPS_ACTION_NUMBER_LOOKUP_MAP;
        }
    }

    public void refreshIpsActionNumberLookupMap() {
        synchronized (IPS_ACTION_NUMBER_LOOKUP_MAP) {
            // The map is cleared before querying, so if the query throws, it stays empty. The
            // error is logged, not rethrown.
            IPS_ACTION_NUMBER_LOOKUP_MAP.clear();
            try {
                snortDbOperations.getTemplate().query(SELECT_IPS_ACTIONS, result -> {
                    IPS_ACTION_NUMBER_LOOKUP_MAP.put(result.getString(NAME).toUpperCase(), result.getInt("value"));
                });
            } catch (Exception e) {
                LOGGER.error("error when populating IPS action map cache", e);
            }
        }
    }

    public Set<String> getRuleClassTypesInLsp() {
        synchronized (RULE_CLASS_TYPES_IN_LSP) {
            // Returns the shared set itself, not a copy; the lock covers only handing out the
            // reference.
            return RULE_CLASS_TYPES_IN_LSP;
        }
    }

    public void refreshRuleClassTypes() {
        synchronized (RULE_CLASS_TYPES_IN_LSP) {
            // Same clear-then-reload pattern as the action map: a failed query leaves the set
            // empty and only logs the error.
            RULE_CLASS_TYPES_IN_LSP.clear();
            try {
                snortDbOperations.getTemplate().query(SELECT_CLASSIFICATIONS, result -> {
                    RULE_CLASS_TYPES_IN_LSP.add(result.getString(NAME));
                });
            } catch (Exception e) {
                LOGGER.error("error when populating classType cache", e);
            }
        }
    }

    /**
     * Transforms the list of FilterCriteria into a map with the value of FilterCriteria.key
     * as Map.key and FilterCriteria objects as the value.
     */
    public static Map<String, List<FilterCriteria>> transformFilterCriterias(@NotNull RepositoryParam<?> param) {
        // A null criteria list is treated as empty, which gives an empty map.
        List<FilterCriteria> paramFilters =  Optional
                .ofNullable(param.getFilterCriterias())
                .orElse(Collections.emptyList());

        List<FilterCriteria> filterCriterias = transformCommaSepFilterCriteria(paramFilters);
        for (FilterCriteria filterCriteria : filterCriterias) {
            // Keys are lower-cased on the freshly split criteria so that lookups by the lower-case
            // constants in IntrusionRuleGroupFilterUtils match. For example, key "Name" with value
            // "a,b" ends up as {"name": [a, b]}.
            filterCriteria.setKey(filterCriteria.getKey().toLowerCase());
        }
        return filterCriterias.stream().collect(Collectors.groupingBy(FilterCriteria::getKey));
    }

    public static String listToSelectUnionQueryFormat(final List<String> list) {
        if (CollectionUtils.isNotEmpty(list)) {
            // Quotes each element and joins them with a comma and space, e.g. [a, b] gives "a",
            // "b". A null or empty list gives a single space.
            return list.stream().map(e -> (String.format("\"%s\"", e))).collect(Collectors.joining(", "));
        } else {
            return " ";
        }
    }

    /**
     * Has three placeholders, one per searched column, which is why each full-text value is added
     * to queryParameters three times.
     */
    private static final String FTS_CLAUSE = "(rule_name LIKE '%'||?||'%' OR rule_text LIKE '%'||?||'%' OR group_name LIKE '%'||?||'%')";
    private static final String OR = " OR ";

    /**
     * Appends one filter group to ruleFilterBuilder, as " WHERE ( ... ) " when the builder is
     * empty and otherwise as " AND ( ... ) ". Bound values are added to queryParameters in the
     * same order as the ? placeholders. Nothing is appended when the key has no criteria or no
     * criterion produces a clause.
     */
    public static void setFilteringOnRules(Map<String, List<FilterCriteria>> filters, StringBuilder ruleFilterBuilder,
            List<Object> queryParameters, String filter, String filterClause, String tableIdentifier) {
        List<FilterCriteria> filterCriteriaList = filters.get(filter);
        if (CollectionUtils.isEmpty(filterCriteriaList)) {
            return;
        }
        StringBuilder innerStringBuilder = new StringBuilder();
        // Full-text search: each SIMILAR criterion becomes an FTS_CLAUSE, and the clauses are
        // joined with OR. For example, values "a" and "b" give two clauses and the parameters a,
        // a, a, b, b, b.
        if (IntrusionRuleGroupFilterUtils.FTS.equals(filter)) {
            Iterator<FilterCriteria> iterator = filterCriteriaList.iterator();
            StringBuilder ftsClauseBuilder = new StringBuilder();
            while (iterator.hasNext()) {
                FilterCriteria filterCriteria = iterator.next();
                if (FilterCriteria.Operator.SIMILAR.equals(filterCriteria.getOperator())) {
                    ftsClauseBuilder.append(FTS_CLAUSE);
                    if (iterator.hasNext()) {
                        ftsClauseBuilder.append(OR);
                    }
                    queryParameters.add(filterCriteria.getValue());
                    queryParameters.add(filterCriteria.getValue());
                    queryParameters.add(filterCriteria.getValue());
                }
            }
            innerStringBuilder.append(ftsClauseBuilder.toString());
        }
        if (IntrusionRuleGroupFilterUtils.IS_SYSTEM_DEFINED.equals(filter)) {
            // Only the first criterion counts here. Boolean.parseBoolean maps anything other than
            // "true" (in any case) to false, so EQUALS "yes" yields system_defined IS false.
            FilterCriteria filterCriteria = filterCriteriaList.iterator().next();
            // only a boolean literal is written into the query
            if (FilterCriteria.Operator.EQUALS.equals(filterCriteria.getOperator())) {
                innerStringBuilder.append("system_defined").append(" IS ")
                        .append(Boolean.parseBoolean(filterCriteria.getValue()));
            } else if (FilterCriteria.Operator.NOTEQUALS.equals(filterCriteria.getOperator())) {
                innerStringBuilder.append("system_defined").append(" IS NOT ")
                        .append(Boolean.parseBoolean(filterCriteria.getValue()));
            }
        } else {
            // Every key other than issystemdefined reaches this branch, fts included. Parameters
            // are added inside the map step, which runs in list order as collect joins, so they
            // stay aligned with the placeholders. Example: EQUALS x, EQUALS y and NOTEQUALS z,
            // with table r and clause name, give r.name IN ( ? , ? ) AND r.name NOT IN ( ? ) and
            // the parameters x, y, z.
            String equalsFilterList = filterCriteriaList.stream()
                    .filter(filterCriteria -> FilterCriteria.Operator.EQUALS.equals(filterCriteria.getOperator()))
                    .map(filterCriteria -> {
                        queryParameters.add(filterCriteria.getValue());
                        return " ? ";
                    }).collect(Collectors.joining(","));
            if (org.apache.commons.lang.StringUtils.isNotEmpty(equalsFilterList)) {
                innerStringBuilder.append(tableIdentifier).append('.').append(filterClause).append(" IN (")
                        .append(equalsFilterList).append(") ");
            }
            String notEqualsFilterList = filterCriteriaList.stream()
                    .filter(filterCriteria -> FilterCriteria.Operator.NOTEQUALS.equals(filterCriteria.getOperator()))
                    .map(filterCriteria -> {
                        queryParameters.add(filterCriteria.getValue());
                        return " ? ";
                    }).collect(Collectors.joining(","));
            if (org.apache.commons.lang.StringUtils.isNotEmpty(notEqualsFilterList)) {
                // The AND separates the NOT IN part from an IN part written just above.
                if (innerStringBuilder.length() != 0) {
                    innerStringBuilder.append(" AND ");
                }
                innerStringBuilder.append(tableIdentifier).append('.').append(filterClause).append(" NOT IN (")
                        .append(notEqualsFilterList).append(") ");
            }
        }
        if (innerStringBuilder.length() != 0) {
            ruleFilterBuilder.append(ruleFilterBuilder.length() == 0 ? " WHERE ( " : " AND ( ")
                    .append(innerStringBuilder.toString()).append(") ");
        }
    }
}
