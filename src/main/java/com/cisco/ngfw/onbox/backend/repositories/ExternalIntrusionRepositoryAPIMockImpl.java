/*
 * Stub returning a new empty list and map on every call without querying anything; unlike the real
 * implementation it carries no @Component annotation.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ExternalIntrusionRepositoryAPIMockImpl implements ExternalIntrusionRepositoryAPI {

	@Override
	public Collection<IntrusionRule> getAllAssociatedIntrusionRules() {
		return new ArrayList<>();
	}

	@Override
	public Map<Integer, String> getAllIPSRuleClassifications() {
		return new HashMap<>();
	}
}
