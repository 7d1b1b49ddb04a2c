/*
 * Serves job history records over REST. Listing, single lookup and deletion go through an injected
 * JobHistoryEntityService, while create and update are rejected with 405 Method Not Allowed. A
 * DELETE with an objId path attribute removes that one record. Without one, it removes every job
 * history the service reports as finished, one uuid at a time. Responses built by the base class
 * are then post-processed so that each self link points under /jobs/jobhistory/ rather than
 * directly under /jobs/.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.JobHistoryEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import java.util.Collection;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class JobHistoryEntityResource<T extends JobHistoryEntity> extends ManagementEntityResource<T> {

	public static final String ALL_JOB_HISTORIES_API_ENDPOINT = "/jobs";
	/**
	 * The single-record path nests under the collection path, giving /jobs/jobhistory/{objId}; the
	 * {objId} segment is what delete() reads as the objId attribute.
	 */
	public static final String SINGLE_JOB_HISTORY_API_ENDPOINT = ALL_JOB_HISTORIES_API_ENDPOINT + "/jobhistory/{objId}";

	private JobHistoryEntityService jobHistoryEntityService;

	@Autowired
	public JobHistoryEntityResource(final JobHistoryEntityService jobHistoryEntityService) {
		this.jobHistoryEntityService = jobHistoryEntityService;
	}

	protected EntityList<T> getEntities(Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
			ServiceParam serviceParam) throws NGFWApplicationException {
		// Sorting and paging values are passed on, so the service applies them to the listing.
		return this.jobHistoryEntityService.getAll(entityClass, sortBy, skip, limit, serviceParam);
	}

	@Override
	protected T getEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		return this.jobHistoryEntityService.getObjectByUuid(entityClass, uuid, serviceParam);
	}

	@Override
	protected T createEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
			throws NGFWApplicationException {
		// Job histories cannot be created over REST. ResourceException is unchecked, so it escapes
		// even though only NGFWApplicationException is declared.
		throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
	}

	@Override
	protected T updateEntity(Class<T> entityClass, T object, ServiceParam serviceParam)
			throws NGFWApplicationException {
		throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
	}

	protected void deleteEntity(Class<T> entityClass, String uuid, ServiceParam serviceParam)
			throws NGFWApplicationException {
		// A null uuid, meaning the request carried no objId attribute, switches to bulk deletion
		// of finished histories.
		if (null != uuid) {
			this.jobHistoryEntityService.delete(entityClass, uuid, serviceParam);
		} else {
			// Nothing is caught inside the loop, so a failed delete stops it and leaves the
			// remaining finished records in place.
			for (JobHistoryEntity jobHistoryEntity : this.jobHistoryEntityService
					.getAllFinishedJobHistories(serviceParam)) {
				this.jobHistoryEntityService.delete(entityClass, jobHistoryEntity.getUuid(), serviceParam);
			}
		}
	}

	/**
	 * Handles HTTP DELETE for both the single and the collection path. A service failure becomes
	 * 400 Bad Request, and success answers 204 No Content with no body.
	 */
	protected Representation delete() throws ResourceException {
		String uuid = getAttribute("objId");

		try {
			this.deleteEntity(this.getEntityClass(), uuid, this.getServiceParam());
		} catch (NGFWApplicationException ex) {
			throw new NGFWResourceException(Status.CLIENT_ERROR_BAD_REQUEST, ex);
		}

		this.setStatus(Status.SUCCESS_NO_CONTENT);

		return null;
	}

	@Override
	protected RESTResponse getRESTResponse(T entity, Reference resourceReference) {
		RESTResponse restResponse = super.getRESTResponse(entity, resourceReference);
		fixSelfLink(restResponse);
		return restResponse;
	}

	@Override
	protected PaginatedRESTResponse getPaginatedRESTResponse(Collection<? extends IdEntity> entities,
			Class<? extends IdEntity> entityType, Reference resourceReference, Long limit, Long offset, Long count,
			String filter, String sortCriteria) {
		PaginatedRESTResponse paginatedRESTResponse = super.getPaginatedRESTResponse(entities, entityType,
				resourceReference, limit, offset, count, filter, sortCriteria);
		// Each item on the page gets the same link rewrite as a single-entity response.
		paginatedRESTResponse.getItems().forEach(this::fixSelfLink);

		return paginatedRESTResponse;
	}

	protected void fixSelfLink(RESTResponse restResponse) {
		// Example: a self link ending in /jobs/abc becomes /jobs/jobhistory/abc. A link that
		// already contains /jobs/jobhistory is left alone, so the rewrite is not applied twice.
		// String.replace changes every occurrence of /jobs/ in the link.
		if (!restResponse.getLinks().getSelf().contains("/jobs/jobhistory")) {
			restResponse.getLinks().setSelf(restResponse.getLinks().getSelf().replace("/jobs/", "/jobs/jobhistory/"));
		}
	}

}
