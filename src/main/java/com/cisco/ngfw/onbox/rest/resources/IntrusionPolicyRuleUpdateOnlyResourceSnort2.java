/*
 * Applies rule-update-only changes to an intrusion policy. After the toggle check, Snort 3 mode
 * hands the request to the parent resource, while Snort 2 mode passes it to the Snort 2 policy
 * service's updateRules.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicyRuleUpdate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyRuleUpdateOnlyResourceSnort2 extends IntrusionPolicyRuleUpdateOnlyResource {
	@Autowired
	@Qualifier("intrusionPolicyServiceSnort2")
	IntrusionPolicyService ipsServiceSnort2;

	@Autowired
	NGFWCache ngfwCache;

	@Autowired
	SnortRepository snortRepository;

	@Override
	protected IntrusionPolicyRuleUpdate updateEntity(Class<IntrusionPolicyRuleUpdate> entityClass,
			IntrusionPolicyRuleUpdate object, ServiceParam serviceParam) throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		if (snortRepository.isSnort3Enabled()) {
			super.updateEntity(entityClass, object, serviceParam);
		} else {
			ipsServiceSnort2.updateRules(object, serviceParam);
		}
		// Null is returned in both modes; the parent's result is discarded, so the caller receives
		// no updated entity.
		return null;
	}
}
