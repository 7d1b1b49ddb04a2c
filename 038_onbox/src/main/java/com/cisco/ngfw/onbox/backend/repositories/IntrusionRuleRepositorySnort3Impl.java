/*
 * Looks up intrusion rules in the ips_rules and rule_mapping tables of the LSP database,
 * translating between rule names built from gid and sid, rule UUIDs, and mappings from one rule
 * set to the other. Each public lookup returns an empty map for null or empty input. Otherwise it
 * splits the input into chunks of at most maxBatchSize, builds one parameterised IN or OR query
 * per chunk, and collects every returned row into a single HashMap through a RowCallbackHandler.
 * Input values with no matching row get no entry in the result.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.jdbc.operations.LspDbDataOperations;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.utils.IntrusionPolicyUtils;
import com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleRepositorySnort3Impl extends LSPDbOperationsRepository<IntrusionRule>
        implements IntrusionRuleRepositorySnort3 {

    /**
     * Upper bound on the values bound into one query, so each lookup issues ceil(n / maxBatchSize)
     * queries; for example, 2500 inputs with a size of 1000 give queries of 1000, 1000 and 500.
     * Guava's partition rejects a size below 1, so the property must be positive.
     */
    @Value("${updateRules.maxBatchSize}")
    private int maxBatchSize;

    /**
     * Prefix that gets one (gid = ? AND sid = ?) clause per rule name appended, with the clauses
     * joined by OR.
     */
    private final static String GET_RULE_FROM_GID_SID = "SELECT id, gid, sid FROM ips_rules WHERE ";
    private final static String GID = "gid";
    private final static String SID = "sid";
    /**
     * Prefix that is completed with one ? per UUID and a closing parenthesis.
     */
    private final static String GET_RULE_FROM_ID = "SELECT id, gid, sid FROM ips_rules WHERE id IN (";
    private final static String GET_RULE_AND_REV_FROM_ID = "SELECT id, gid, sid, rev FROM ips_rules WHERE id IN (";
    /**
     * Groups rule_mapping rows by source rule and concatenates the distinct targets into one
     * comma-separated right column; the HAVING list limits which source rules come back.
     * QUERY_3_TO_2 is the same query with the two columns swapped.
     */
    private final static String QUERY_2_TO_3 = "SELECT s2rule AS left, group_concat(DISTINCT s3rule) AS right from rule_mapping group by s2rule HAVING s2rule in (";
    private final static String QUERY_3_TO_2 = "SELECT s3rule AS left, group_concat(DISTINCT s2rule) AS right from rule_mapping group by s3rule HAVING s3rule in (";

    @Autowired
    public IntrusionRuleRepositorySnort3Impl(LspDbDataOperations lspDbDataOperations) {
        super(lspDbDataOperations);
    }

    @Override
    public Map<String, String> getGidSidToUuidMappingFromGidSid(@NotEmpty Collection<String> ruleGidSids) {
        // Returning early also covers null input and avoids building a query with an empty WHERE
        // clause.
        if (CollectionUtils.isEmpty(ruleGidSids)) {
            return Collections.emptyMap();
        }
        // S3 Rule name to their UUID map
        Map<String, String> ruleMap = new HashMap<>();
        // Each partition is a list of up to maxBatchSize names. args is rebuilt for each
        // partition, so its positions line up with that partition's placeholders.
        Iterators.partition(ruleGidSids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            List<String> args = new ArrayList<>();
            String finalQuery = GET_RULE_FROM_GID_SID.concat(
                    ruleGidSidsPartition.stream()
                            .map(gidsid -> {
                                // Element 0 is bound as gid and element 1 as sid, pushed in the
                                // same order as the placeholders in the clause below.
                                String[] gidSidArr = IntrusionPolicyUtils.parseRuleName(gidsid);
                                args.add(gidSidArr[0]);
                                args.add(gidSidArr[1]);
                                return " (" + GID + " = ? AND " + SID + " = ?) ";
                            })
                            .collect(Collectors.joining("OR"))
            );
            getTemplate().query(finalQuery, args.toArray(), (RowCallbackHandler) (result) -> {
                // The key is rebuilt from the stored gid and sid, so it takes the format produced
                // by getRuleNameFromGidSid rather than the caller's spelling. If several rows
                // share a gid and sid, the last row read wins.
                ruleMap.put(IntrusionPolicyUtils.getRuleNameFromGidSid(result.getString(GID), result.getString(SID)), result.getString("id"));
            });
        });
        return ruleMap;
    }

    @Override
    public Map<String, String> getGidSidToUuidMappingFromUuid(@NotEmpty Collection<String> ruleUuids) {
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }
        // S3 Rule name to their UUID map
        Map<String, String> ruleMap = new HashMap<>();
        // The partition itself serves as the bind array because each ? stands for one UUID, in
        // order.
        Iterators.partition(ruleUuids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            String finalQuery = GET_RULE_FROM_ID.concat(
                    ruleGidSidsPartition.stream()
                            .map(uuid -> "?")
                            .collect(Collectors.joining(", "))
            ).concat(")");
            // Returns the same name-to-UUID map as the method above, but starts from UUIDs instead
            // of names.
            getTemplate().query(finalQuery, ruleGidSidsPartition.toArray(), (RowCallbackHandler) (result) -> {
                ruleMap.put(IntrusionPolicyUtils.getRuleNameFromGidSid(result.getString(GID), result.getString(SID)), result.getString("id"));
            });
        });
        return ruleMap;
    }

    @Override
    public Map<String, String> getUuidToGidSidRevMappingFromUuid(@NotEmpty Collection<String> ruleUuids) {
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }
        // Rule UUID to S3 rule name plus revision map
        Map<String, String> ruleMap = new HashMap<>();
        Iterators.partition(ruleUuids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            String finalQuery = GET_RULE_AND_REV_FROM_ID.concat(
                    ruleGidSidsPartition.stream()
                            .map(uuid -> "?")
                            .collect(Collectors.joining(", "))
            ).concat(")");
            getTemplate().query(finalQuery, ruleGidSidsPartition.toArray(), (RowCallbackHandler) (result) -> {
                ruleMap.put(result.getString("id"), IntrusionPolicyUtils.getRuleNamePlusRevFromGidSidRev(result.getString(GID), result.getString(SID), result.getString("rev")));
            });
        });
        return ruleMap;
    }

    @Override
    public Map<String, String> getUuidToGidSidMappingFromUuid(@NotEmpty Collection<String> ruleUuids) {
        if (CollectionUtils.isEmpty(ruleUuids)) {
            return Collections.emptyMap();
        }
        // Rule UUID to S3 rule name map
        Map<String, String> ruleMap = new HashMap<>();
        Iterators.partition(ruleUuids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            String finalQuery = GET_RULE_FROM_ID.concat(
                    ruleGidSidsPartition.stream()
                            .map(uuid -> "?")
                            .collect(Collectors.joining(", "))
            ).concat(")");
            getTemplate().query(finalQuery, ruleGidSidsPartition.toArray(), (RowCallbackHandler) (result) -> {
                ruleMap.put(result.getString("id"), IntrusionPolicyUtils.getRuleNameFromGidSid(result.getString(GID), result.getString(SID)));
            });
        });
        return ruleMap;
    }

    @Override
    public Map<String, Set<String>> getSnort2ToSnort3RuleMapping(@NotEmpty Collection<String> ruleGidSids) {
        return ruleMappingsLookUp(true, ruleGidSids);
    }

    @Override
    public Map<String, Set<String>> getSnort3ToSnort2RuleMapping(@NotEmpty Collection<String> ruleGidSids) {
        return ruleMappingsLookUp(false, ruleGidSids);
    }

    /**
     * When snort2to3 is true the query groups by s2rule; when it is false it groups by s3rule.
     */
    private Map<String, Set<String>> ruleMappingsLookUp(@NotNull boolean snort2to3, @NotEmpty Collection<String> ruleGidSids) {

        String query;

        if (snort2to3) {
            query = QUERY_2_TO_3;
        } else {
            query = QUERY_3_TO_2;
        }

        if (CollectionUtils.isEmpty(ruleGidSids)) {
            return Collections.emptyMap();
        }
        // Each source rule (left) will have a set of mapped rules (right)
        Map<String, Set<String>> ruleMap = new HashMap<>();
        Iterators.partition(ruleGidSids.iterator(), maxBatchSize).forEachRemaining(ruleGidSidsPartition -> {
            String finalQuery = query.concat(
                    ruleGidSidsPartition.stream()
                            .map(gidsid -> "?")
                            .collect(Collectors.joining(", "))
            ).concat(")");
            // Because of the GROUP BY, each row here is one source rule.
            getTemplate().query(finalQuery, ruleGidSidsPartition.toArray(), (RowCallbackHandler) (result) -> {
                Set<String> gidSidList = new HashSet<>();
                String rightGidSid = result.getString("right");
                // Splitting on commas turns group_concat output such as "x,y" into the set {x, y}.
                StringTokenizer group = new StringTokenizer(rightGidSid, ",");
                while(group.hasMoreTokens()) {
                    gidSidList.add(group.nextToken());
                }
                // Source rules with no mapping rows are left out of the map rather than mapped to
                // an empty set.
                ruleMap.put(result.getString("left"), gidSidList);
            });
        });
        return ruleMap;
    }

}
