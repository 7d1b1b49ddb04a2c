/*
 * Serves read access to security group tags over REST. A list request checks the client's filter
 * criteria against an allow-list of fields and adds a mandatory deleted-equals-false criterion. It
 * then passes sort, offset, limit and the resulting criteria to SecurityGroupTagEntityService. A
 * single-item request accepts only UUID-shaped ids and looks the tag up through the same service.
 * The Spring prototype scope gives each use a fresh instance.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterUtils;
import com.cisco.ngfw.onbox.backend.services.SecurityGroupTagEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections4.map.CaseInsensitiveMap;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Top level entity service implementation for Security Group Tags (SGTs).
 * Provides GET support, filtering on SGT name and deleted status,
 * and supports sorting, offset and limit for results (page size).
 *
 */
@Component
@Scope("prototype")
public class SecurityGroupTagResource<T extends OperationalEntity> extends EntityResource<T> {
	@Autowired
	private SecurityGroupTagEntityService securityGroupTagEntityService;
	
	/**
	 * Five hex groups of 8, 4, 4, 4 and 12 characters joined by hyphens. Because
	 * matcher().matches() must cover the whole input, 123e4567-e89b-12d3-a456-426614174000 passes,
	 * while the same value with one extra trailing character does not.
	 */
	private static final Pattern UUID_PATTERN = Pattern
	.compile("^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");

	/**
	 * Fields a client may filter on, keyed case-insensitively so name, Name and NAME all hit the
	 * same entry. The name field carries null instead of a value list, while deleted lists the
	 * four strings true, false, 1 and 0.
	 */
	private static final CaseInsensitiveMap<String, List<String>> FILTER_WHITE_LIST = new CaseInsensitiveMap<String, List<String>>() {
		{
			// Filter on user-friendly name
			put("name", null);
			// Filter on deleted status
			put("deleted", Arrays.asList("true", "false", "1", "0"));
		}
	};
	
	/**
	 * Passed to FilterUtils.validateCriteria as the required criteria. It holds a single entry,
	 * deleted EQUALS false, built from the operator string of FilterCriteria.Operator.EQUALS.
	 */
	private static final CaseInsensitiveMap<String, FilterCriteria> REQUIRED_FIELDS = new CaseInsensitiveMap<String, FilterCriteria>() {
		{
			// Only active (not deleted) SGTs
			put("deleted", new FilterCriteria("deleted", "false", FilterCriteria.Operator.EQUALS.getOperator()));
		}
	};
	
	protected EntityList<T> getEntities(Class<T> entityClass,
			Collection<String> sortBy, Long offset, Long limit,
			ServiceParam serviceParam) throws NGFWApplicationException {
		// Validation runs before the service call, so the service receives the list returned here
		// rather than the raw criteria from the request.
		List<FilterCriteria> filterCriteria = FilterUtils.validateCriteria(
				serviceParam.getFilterCriterias(), FILTER_WHITE_LIST, REQUIRED_FIELDS);	

		return securityGroupTagEntityService.getAll(sortBy, offset, limit, filterCriteria);
	}

	@Override
	protected T getEntity(Class<T> entityClass, String uuid,
			ServiceParam serviceParam) throws NGFWApplicationException {
		// An id that is not UUID-shaped never reaches the service and falls through to the
		// not-found error below.
		if (UUID_PATTERN.matcher(uuid).matches()) {
			EntityList<T> securityGroupTags = securityGroupTagEntityService
					.getInstance(uuid);
			// An empty result is treated like a bad id. When several entities come back, only the
			// first one from the iterator is returned.
			if (securityGroupTags.getEntities().size() > 0) {
				// we have found the element
				return securityGroupTags.getEntities().iterator().next();
			}
		}
		// Reached for both a malformed id and an unknown one, so the client gets HTTP 404 in
		// either case.
		throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
	}

	@Override
	protected T createEntity(Class<T> entityClass, T object,
			ServiceParam serviceParam) throws NGFWApplicationException {
		return null;
	}

	@Override
	protected T updateEntity(Class<T> entityClass, T object,
			ServiceParam serviceParam) throws NGFWApplicationException {
		return null;
	}

	protected void deleteEntity(Class<T> entityClass, String uuid,
			ServiceParam serviceParam) throws NGFWApplicationException {
	}
}
