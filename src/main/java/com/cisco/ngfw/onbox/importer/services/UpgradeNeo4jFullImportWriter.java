package com.cisco.ngfw.onbox.importer.services;

import com.cisco.ngfw.onbox.backend.services.configdb.Neo4jFullImportWriterBase;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.google.common.io.BaseEncoding;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * ImportWriter which writes to Neo4j config db during onbox-shell "full" upgrades
 * 
 */
@Component
@Scope("prototype")
public class UpgradeNeo4jFullImportWriter extends Neo4jFullImportWriterBase {

	/**
	 * Nothing to do when the entity import fails.
	 */
	public void afterEntitiesImportFailed() {
	}

	/**
	 * Extends to grab the encryption key from the management entity and cache
	 * it for later use (ie. with import package upgrades)
	 */
	@Override
	public boolean writeManagementEntity(ManagementEntity managementEntity, ActionType action)
			throws NGFWApplicationException {
		// The key is cached only after the base write succeeds, so a failed write leaves any
		// earlier cached key unchanged.
		final boolean result = super.writeManagementEntity(managementEntity, action);
		// In the case of full upgrades the actual import writer may not have
		// been set, so we can't store the key there directly. We store the key
		// in the NGFW cache so that it can be used if needed for package
		// upgrades.
		if (result && (Object) managementEntity instanceof SerializationKey) {
			// The key is cached twice: once as the raw string and once base64-decoded to bytes. A
			// key that is not valid base64 makes decode throw an IllegalArgumentException after
			// the entity has already been written.
			ngfwCache.setKey("encryptionkey", ((SerializationKey) (Object) managementEntity).getKey());
			ngfwCache.setKey("encryptionkey64",
					BaseEncoding.base64().decode(((SerializationKey) (Object) managementEntity).getKey()));
		}

		return result;
	}
}
