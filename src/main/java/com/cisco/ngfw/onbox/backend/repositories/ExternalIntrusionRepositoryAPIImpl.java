/*
 * Reads intrusion rule summaries and IPS rule classification descriptions from the graph database
 * through NgfwTemplate, using fixed Cypher queries with no parameters. Both methods return an
 * empty collection when the query result is null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.neo4j.ogm.model.Result;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("externalIntrusionRepositoryAPI")
public class ExternalIntrusionRepositoryAPIImpl implements ExternalIntrusionRepositoryAPI {

    @Autowired
    NgfwTemplate template;

    static final String ASSOCIATED_RULE_GID_SID_REV_MSG_NODE_QUERY = "MATCH (ir:IntrusionRule) RETURN DISTINCT ir.msg AS m, ir.sid as s, ir.gid as g";
    static final String GET_ALL_RULE_CLASSIFICATION_ORDINAL_DESC_QUERY =  "MATCH (i:IPSRuleClassification) RETURN i.description as d order by i.ordinal";

    /**
     * Get all associated Intrusion Rules Nodes
     */
    @Override
    public Collection<IntrusionRule> getAllAssociatedIntrusionRules() {

        // Results are partial IntrusionRule objects with only gid, sid and msg set; DISTINCT in
        // the query drops repeated triples.
        List<IntrusionRule> intrusionRules = new ArrayList<>();
        StringBuilder sb = new StringBuilder(ASSOCIATED_RULE_GID_SID_REV_MSG_NODE_QUERY);
        Result resultSet = template.query(sb.toString(), Collections.EMPTY_MAP);
        if( resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {

                // The driver may return numeric properties as Integer or Long, so both are
                // accepted. A Long is narrowed with intValue, which wraps values beyond the int
                // range.
                final Integer gid = queryValue.get("g") instanceof Integer ? (Integer) queryValue.get("g") : ((Long) queryValue.get("g")).intValue();
                final Integer sid = queryValue.get("s") instanceof Integer ? (Integer) queryValue.get("s") : ((Long) queryValue.get("s")).intValue();
                final String msg = (String) queryValue.get("m");

                IntrusionRule intrusionRule = new IntrusionRule();
                intrusionRule.setGid(gid);
                intrusionRule.setSid(sid);
                intrusionRule.setMsg(msg);

                 intrusionRules.add(intrusionRule);
            }
        }
        return intrusionRules;
    }


    /**
     * Get all IPS Rule Classification Info
     */
    @Override
    public Map<Integer, String> getAllIPSRuleClassifications(){
        Map<Integer, String> ipsRuleClassificationInfo = new HashMap<>();

        StringBuilder sb = new StringBuilder(GET_ALL_RULE_CLASSIFICATION_ORDINAL_DESC_QUERY);
        Result resultSet = template.query(sb.toString(), Collections.EMPTY_MAP);

        // Keys are result positions starting at 1, not the stored ordinal values: ordinals 0, 5
        // and 9 come back in that order and map to keys 1, 2 and 3.
        Integer index_Start = 1;

       if( resultSet != null) {
            for (Map<String, Object> queryValue : resultSet) {
                Integer index  = index_Start;
                String description = (String) queryValue.get("d");
                // Ordering comes from the query's order by; the HashMap keeps no order, so callers
                // depend on the integer keys.
                ipsRuleClassificationInfo.put(index,description);

                index_Start++;
            }
        }
        return ipsRuleClassificationInfo;
    }
}
