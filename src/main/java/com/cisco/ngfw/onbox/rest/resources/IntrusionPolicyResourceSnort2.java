/*
 * Serves intrusion policies over REST and chooses the backend per call. Each operation first calls
 * throwExceptionIfToggleInProgress with the shared cache. It then asks the Snort repository
 * whether Snort 3 is enabled. In Snort 3 mode the call goes to the parent resource. In Snort 2
 * mode, reads come from the Snort 2 policy service and updates go through the generic
 * configuration service, and every returned policy gets a rules link to its intrusionrules
 * sub-resource. Create and delete are refused with 405.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.meta.Links;
import com.cisco.ngfw.onbox.models.meta.LinksReference;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;

import java.util.Collection;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyResourceSnort2 extends IntrusionPolicyResource {
	/**
	 * Used only by the Snort 2 update path, both to read the stored policy and to write the
	 * update.
	 */
	@Autowired
	private ConfigurationEntityService configurationEntityService;

	/**
	 * The qualifier picks the Snort 2 implementation among the IntrusionPolicyService beans; the
	 * Snort 2 read paths depend on it.
	 */
	@Autowired
	@Qualifier("intrusionPolicyServiceSnort2")
	private IntrusionPolicyService intrusionPolicyServiceSnort2;

	@Autowired
	NGFWCache ngfwCache;

	/**
	 * The mode is asked of this repository on every call rather than kept in a field, so each
	 * request follows the current setting.
	 */
	@Autowired
	private SnortRepository snortRepository;

	@Override
	protected IntrusionPolicy updateEntity(Class<IntrusionPolicy> entityClass, IntrusionPolicy object,
	                                       ServiceParam serviceParam) throws NGFWApplicationException {
		// The toggle check runs before the mode is read, so if it throws, neither engine's path is
		// entered.
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		if (snortRepository.isSnort3Enabled()) {
			return super.updateEntity(entityClass, object, serviceParam);
		} else {
			// The Snort 2 update goes through the generic configuration service, while reads use
			// the Snort 2 policy service. The request has no Rule Update policy nor layer and PDL
			// uuids, which the deployment reads: they are kept from the stored policy.
			IntrusionPolicy stored = configurationEntityService.getObjectByUuid(entityClass, object.getUuid(),
					new ServiceParam().numRefLevels(1));
			// With no stored policy, the request object goes to update unchanged, and the
			// configuration service decides the outcome.
			if (stored != null) {
				object.keepRuleUpdateDataOf(stored);
			}
			IntrusionPolicy policy = configurationEntityService.update(entityClass, object, serviceParam);
			// Passing null for both the reference and the uuid makes the link come from the
			// current request's reference, with no uuid segment.
			return setLinksRefSnort2(policy, null, null);
		}
	}

	@Override
	protected IntrusionPolicy createEntity(Class<IntrusionPolicy> entityClass, IntrusionPolicy object,
			ServiceParam serviceParam) throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		if (snortRepository.isSnort3Enabled()) {
			return super.createEntity(entityClass, object, serviceParam);
		} else {
			// block POST method when in snort2 mode
			throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		}
	}

	@Override
	protected void deleteEntity(Class<IntrusionPolicy> entityClass, String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		if (snortRepository.isSnort3Enabled()) {
			super.deleteEntity(entityClass, uuid, serviceParam);
		} else {
			// block DELETE method when in snort2 mode
			throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		}
	}

	@Override
	protected EntityList<IntrusionPolicy> getEntities(Class<IntrusionPolicy> entityClass, Collection<String> sortBy,
			Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		if (snortRepository.isSnort3Enabled()) {
			return super.getEntities(entityClass, sortBy, skip, limit, serviceParam);
		}

		// The request reference is read once here and reused for every policy in the list.
		Reference reqRef = getRequest().getResourceRef();

		EntityList<IntrusionPolicy> policyList = intrusionPolicyServiceSnort2.getAll(sortBy, skip, limit, serviceParam);

		for (IntrusionPolicy intrusionPolicy : policyList.getEntities()) {
			// Passing the uuid puts it into each link; for uuid "abc" the link is the base
			// reference followed by "/abc/intrusionrules".
			setLinksRefSnort2(intrusionPolicy, reqRef, intrusionPolicy.getUuid());
		}

		return policyList;
	}


	/**
	 * When in snort 2 mode, fetch the policy from the snort 2 service and set its rules link
	 */
	@Override
	protected IntrusionPolicy getEntity(Class<IntrusionPolicy> entityClass, String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
		if (snortRepository.isSnort3Enabled()) {
			return super.getEntity(entityClass, uuid, serviceParam);
		} else {
			// If the service returns null, setLinksRefSnort2 hands the null straight back.
			IntrusionPolicy entity = intrusionPolicyServiceSnort2.getObjectByUuid(uuid, serviceParam);
			return setLinksRefSnort2(entity, null, null);
		}
	}

	/**
	 * Replaces the policy's rules field with a fresh LinksReference and returns the same instance.
	 * A null policy returns null before the request is touched. A null reqRef falls back to the
	 * current request's resource reference.
	 */
	protected IntrusionPolicy setLinksRefSnort2(IntrusionPolicy policy, Reference reqRef, String uuid) {
		if (policy == null) {
			return null;
		}
		if (reqRef == null) {
			reqRef = getRequest().getResourceRef();
		}
		LinksReference linksReference = new LinksReference();
		if (uuid == null) {
			// Without a uuid, the link is just the base reference followed by "/intrusionrules".
			linksReference.setLinks(new Links(String.format("%s/intrusionrules", reqRef.getBaseRef())));
		} else {
			linksReference.setLinks(new Links(String.format("%s/%s/intrusionrules", reqRef.getBaseRef(), uuid)));
		}
		policy.setRules(linksReference);
		return policy;
	}
}
