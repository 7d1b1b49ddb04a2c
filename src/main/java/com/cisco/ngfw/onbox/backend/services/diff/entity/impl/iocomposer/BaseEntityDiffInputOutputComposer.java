/*
 * Base of the create, update and delete composers: it builds the empty counterpart of an entity
 * and holds two functions that turn a value update into an added value (new value) or a deleted
 * value (old value).
 */
package com.cisco.ngfw.onbox.backend.services.diff.entity.impl.iocomposer;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.diff.ValueAdd;
import com.cisco.ngfw.onbox.models.diff.ValueDelete;
import com.cisco.ngfw.onbox.models.diff.ValueUpdate;
import com.google.common.base.Function;

/**
 * Shared parts of the composers: the empty counterpart of a created or deleted entity and the
 * conversions of a value update into an added or a deleted value.
 */
public abstract class BaseEntityDiffInputOutputComposer {

    /**
     * Keeps the field name and takes the new value, so an update from "x" to "y" becomes an
     * addition of "y".
     */
    protected static final Function<ValueUpdate, ValueAdd> VALUE_UPDATE_TO_VALUE_CREATE =
            valueUpdate -> new ValueAdd(valueUpdate.getFieldName(), valueUpdate.getNewValue());

    protected static final Function<ValueUpdate, ValueDelete> VALUE_UPDATE_TO_VALUE_DELETE =
            valueUpdate -> new ValueDelete(valueUpdate.getFieldName(), valueUpdate.getOldValue());

    /**
     * A new instance of the entity's own class with only its UUID, so that the diff sees one
     * entity in two states.
     */
    protected IdEntity createEmptyEntity(IdEntity entity) {
        try {
            // The entity's class needs an accessible no-argument constructor; if it has none, or
            // construction fails, the reflective error is wrapped in an ApplicationException.
            IdEntity emptyEntity = entity.getClass().getDeclaredConstructor().newInstance();
            emptyEntity.setUuid(entity.getUuid());
            return emptyEntity;
        } catch (ReflectiveOperationException e) {
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }
}
