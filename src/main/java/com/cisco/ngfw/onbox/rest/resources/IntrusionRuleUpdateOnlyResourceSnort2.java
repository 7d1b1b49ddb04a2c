/*
 * Serves the intrusion rules of one policy, whose uuid comes from the "parentId" route attribute.
 * Every call first runs the toggle check. In Snort 3 mode, list, get and update go to the parent
 * resource. In Snort 2 mode, list and get go to the Snort 2 policy service, keyed by the parent
 * policy uuid, and update is refused with 404. Snort 2 listing also rejects a full text search
 * filter combined with any other filter.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleUpdateOnlyResourceSnort2 extends IntrusionRuleUpdateOnlyResource {
	private static Logger logger = LoggerFactory.getLogger(IntrusionRuleUpdateOnlyResourceSnort2.class);

	@Autowired
	@Qualifier("intrusionPolicyServiceSnort2")
	IntrusionPolicyService ipsServiceSnort2;

	@Autowired
	NGFWCache ngfwCache;

	@Autowired
	SnortRepository snortRepository;

	@Override
	protected EntityList<IntrusionRule> getEntities(Class<IntrusionRule> entityClass, Collection<String> sortBy,
			Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		boolean containsFts = false;
		boolean containsNonFts = false;
		boolean isSnort3Enabled = snortRepository.isSnort3Enabled();

		// in snort 2 mode, the full text search filter cannot be combined with other filters
		if (!isSnort3Enabled && serviceParam.getFilterCriterias().size() >= 2) {
			for (FilterCriteria criteria : serviceParam.getFilterCriterias()) {
				if(("fts".equals(criteria.getKey()))) {
					containsFts= true;
				}
				if(!("fts".equals(criteria.getKey()))) {
					containsNonFts= true;
				}
			}
			if (containsFts && containsNonFts) {
				// The message key carries no arguments; the exception holds status 422, an empty
				// name and the resolved message text.
				MessageData violationData = new MessageData("VAL.invalidFTSFilter", new String[] {});
				throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY.getCode(), "",
						violationData.getMessage());
			}
		}

		// This value is read in both modes, but only the Snort 2 branch uses it.
		String policyUuid = getAttribute("parentId");

		// The limit is capped before branching, so both engines receive the same bounded value.
		limit = getMaxLimitForClass(limit);
		EntityList<IntrusionRule> rulelist = null;
		if (isSnort3Enabled) {
			rulelist = super.getEntities(entityClass, sortBy, skip, limit, serviceParam);
		} else {
			rulelist = ipsServiceSnort2.getAllRules(policyUuid, sortBy, skip, limit, serviceParam);
		}
		// A null list from either branch becomes 404, while an empty list is returned as is.
		if (null == rulelist) {
			throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
		}
		return rulelist;
	}

	@Override
	protected IntrusionRule getEntity(Class<IntrusionRule> entityClass, String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		// This value is read before the mode check and is unused in the Snort 3 branch.
		String policyUuid = getAttribute("parentId");
		if (snortRepository.isSnort3Enabled()) {
			return super.getEntity(entityClass, uuid, serviceParam);
		} else {
			return ipsServiceSnort2.getRule(policyUuid, uuid, serviceParam);
		}
	}

	@Override
	protected IntrusionRule updateEntity(Class<IntrusionRule> entityClass, IntrusionRule object,
			ServiceParam serviceParam) throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		if (snortRepository.isSnort3Enabled()) {
			return super.updateEntity(entityClass, object, serviceParam);
		}
		// In Snort 2 mode, rule updates through this resource always fail with 404, not 405.
		throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
	}
}
