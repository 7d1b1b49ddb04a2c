/*
 * Declares the lookups and the creation entry point for object-usage reports, each taking a uuid
 * and a repository parameter.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ObjectUsages;

public interface ObjectUsagesRepository {
	ObjectUsages getEntity(Class entityClass, String uuid, RepositoryParam param);
	ObjectUsages getEntity(String uuid, RepositoryParam param);
	ObjectUsages createEntity(Class<ObjectUsages> entityClass, ObjectUsages newObject, RepositoryParam param);
}
