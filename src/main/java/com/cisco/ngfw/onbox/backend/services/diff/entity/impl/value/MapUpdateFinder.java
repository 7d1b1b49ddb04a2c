package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.value;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.MapUpdate;

import java.util.Collection;

import org.javers.core.diff.Diff;

/**
 * Implementations may fail with NGFWApplicationException instead of returning a partial result.
 */
public interface MapUpdateFinder {
    /** finds map updates of the given entity class in the diff */
    public Collection<MapUpdate> findMapUpdate(Class<? extends IdEntity> entityClass, Diff diff)
            throws NGFWApplicationException;
}
