/*
 * Abstract lookup source for validators: subclasses fetch entities of a given type, either all of
 * them or one by UUID or name, scoped by a ContextParam, and a settable RepositoryParam is held
 * alongside.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public abstract class BaseValidationContext {
	
	/**
	 * Stays null until setParam is called.
	 */
	private RepositoryParam param;
	
	/**
	 * Package-private, so only classes in this package can call or implement it.
	 */
	abstract <T extends IdEntity> Collection<T> getAll(
			@NotNull Class<T> clazz, @NotNull ContextParam contextParam);

	public abstract <T extends IdEntity> T getObjectByUuid(Class<T> clazz, String uuid,
			@NotNull ContextParam contextParam);

	public abstract <T extends IdEntity> T getObjectByName(Class<T> clazz, String name,
			@NotNull ContextParam contextParam);

	public RepositoryParam getParam() {
		return param;
	}

	public void setParam(RepositoryParam param) {
		this.param = param;
	}

}
