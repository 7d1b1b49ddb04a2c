/*
 * Contract for a pluggable finder that reads value updates for one entity class out of a Javers
 * diff; it may throw NGFWApplicationException, which ValueChangesExtractorImpl logs and skips.
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;

import java.util.Collection;

import org.javers.core.diff.Diff;

public interface ValueUpdateFinder {
    /**
     @param entityClass
     @param diff Javers diff object
     */
    Collection<ValueUpdate> findValueUpdates(Class<? extends IdEntity> entityClass, Diff diff) throws NGFWApplicationException;
}
