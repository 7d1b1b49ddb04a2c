package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Collection;
import java.util.Map;

/**
 * Exposes intrusion rule data read from the external intrusion repository.
 */
public interface ExternalIntrusionRepositoryAPI {
	/**
	 * Bean name under which the Spring implementation is registered, so lookups by name must use
	 * this constant.
	 */
	String COMPONENT_NAME = "externalIntrusionRepositoryAPI";

	/**
	 * get all the intrusion Rules from the database
	 */
	public Collection<IntrusionRule> getAllAssociatedIntrusionRules();

	/**
	 * Get all IPS rule classification descriptions, keyed by their 1-based position in ordinal order.
	 */
	public Map<Integer, String> getAllIPSRuleClassifications();
}
