package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

/**
 * 
 * The abstract class for objects used as a non-cli CLI initialization into the
 * CLI data system
 * 
 */
public abstract class EntityBootstrap {

	/**
	 * When true, implementations are expected only to add entities and fields that are missing,
	 * not to overwrite existing ones.
	 */
	public abstract void bootstrapEntities(boolean addNewEntitiesAndFieldsOnly)
			throws NGFWApplicationException;
}
