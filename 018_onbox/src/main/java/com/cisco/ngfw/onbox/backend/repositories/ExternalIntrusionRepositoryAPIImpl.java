/*
 * Reads intrusion data from a graph database through the injected NgfwTemplate, running two fixed
 * Cypher queries with an empty parameter map. One query turns each distinct message, sid and gid
 * row into an IntrusionRule. The other numbers IPSRuleClassification descriptions by their
 * position in ordinal order. If the template returns null, the methods return an empty list or
 * map.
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

@Component(ExternalIntrusionRepositoryAPI.COMPONENT_NAME)
public class ExternalIntrusionRepositoryAPIImpl implements ExternalIntrusionRepositoryAPI {
	@Autowired NgfwTemplate template;

    /**
     * DISTINCT applies to the whole (m, s, g) row, so one gid and sid with two messages yields two
     * rules.
     */
    static final String ASSOCIATED_RULE_GID_SID_REV_MSG_NODE_QUERY = "MATCH (ir:IntrusionRule) "
			+ "RETURN DISTINCT ir.msg AS m, ir.sid as s, ir.gid as g";

	/**
	 * Sorting by ordinal is what makes the position keys built in getAllIPSRuleClassifications
	 * follow ordinal order.
	 */
	static final String GET_ALL_RULE_CLASSIFICATION_ORDINAL_DESC_QUERY = "MATCH (i:IPSRuleClassification) "
			+ "RETURN i.description as d order by i.ordinal";

	@Override
	public Collection<IntrusionRule> getAllAssociatedIntrusionRules() {
		List<IntrusionRule> intrusionRules = new ArrayList<>();
		StringBuilder sb = new StringBuilder(ASSOCIATED_RULE_GID_SID_REV_MSG_NODE_QUERY);
		Result resultSet = template.query(sb.toString(), Collections.EMPTY_MAP);

		if (resultSet != null) {
			for (Map<String, Object> queryValue : resultSet) {
				// The driver may return numbers as Integer or Long, so both types are handled. A
				// Long beyond int range is truncated by intValue, and a missing g causes a
				// NullPointerException.
				Integer gid = (queryValue.get("g") instanceof Integer)?((Integer)queryValue.get("g")).intValue():(((Long)queryValue.get("g"))).intValue();
				Integer sid = (queryValue.get("s") instanceof Integer)?((Integer)queryValue.get("s")).intValue():(((Long)queryValue.get("s"))).intValue();
				// Message is null when the node has no msg property.
				String msg = (String)queryValue.get("m");
				IntrusionRule intrusionRule = new IntrusionRule();
				intrusionRule.setGid(gid);
				intrusionRule.setSid(sid);
				intrusionRule.setMsg(msg);
				intrusionRules.add(intrusionRule);
			}
		}
		return intrusionRules;
	}

	@Override
	public Map<Integer, String> getAllIPSRuleClassifications() {
		Map<Integer, String> ipsRuleClassificationInfo = new HashMap<>();
		StringBuilder sb = new StringBuilder(GET_ALL_RULE_CLASSIFICATION_ORDINAL_DESC_QUERY);
		Result resultSet = template.query(sb.toString(), Collections.EMPTY_MAP);
		// Keys are 1-based positions in the ordinal-sorted result
		Integer index_Start = new Integer(1);
		if (resultSet != null) {
			for (Map<String, Object> queryValue : resultSet) {
				// Holds the current position before the increment below, so descriptions d1, d2,
				// d3 become {1:d1, 2:d2, 3:d3}.
				Integer index = index_Start;
				String description = (String)queryValue.get("d");
				// Keys are positions, so repeated descriptions are all kept under separate keys.
				ipsRuleClassificationInfo.put(index, description);
				index_Start++;
			}
		}
		return ipsRuleClassificationInfo;
	}
}
