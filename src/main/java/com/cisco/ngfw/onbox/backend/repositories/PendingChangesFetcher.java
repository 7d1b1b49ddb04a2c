package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.annotations.ReadLock;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

/**
 * Lists and counts configuration objects changed since the last deployment.
 */
public interface PendingChangesFetcher {
	/**
	 * Function to fetch all objects modified post last pointed-in-time Deployment.
	 * 
	 * @param objectUuids
	 *            Configuration objects which are marked as modified post last
	 *            Deployment
	 * @param skip
	 *            number of results to skip
	 * @param limit
	 *            maximum number of results
	 * @param repositoryParam
	 *            repository request parameters
	 * @param classList
	 *            types of objects to fetch
	 */
	@Transactional
	@ReadLock(timeout = 1800000)
	Collection<Map<String, ConfigEntity>> fetchAllObjectsModifiedSinceLastDeployment(
			List<List<String>> objectUuids, Long skip, Long limit,
			RepositoryParam repositoryParam, Set<Class<? extends ConfigEntity>> classList);

	int countAllObjectsModifiedSinceLastDeployment(List<List<String>> objectUuids, Set<Class<? extends ConfigEntity>> class1);
}
