package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.models.ConfigEntity;

/**
 * Base implementation of ConfigEntityDbEventHandler
 *
 * T is the entity type. A handler bean derived from this class is found by its entity type and
 * overrides only the events it needs; the others do nothing.
 */
public abstract class ConfigEntityDbEventHandlerBase<T extends ConfigEntity> implements ConfigEntityDbEventHandler<T> {
}
