/*
 * Makes sure one serialization key record exists in the repository under a fixed UUID, and puts
 * its key value into the shared cache under "encryptionkey". Bootstrap looks the record up first;
 * if it is found, it is only cached, otherwise a new random key is made, stored, then cached.
 */
package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.utils.security.RandomKeyGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * EncryptionKeyBootstrap is responsible for retrieving (or creating) a serializationKey of length(8) in the DB, and caches it.
 */

public class EncryptionKeyBootstrap extends EntityBootstrap {

	private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionKeyBootstrap.class);

    @Autowired
    private NGFWCache cache;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;
    
	@Override
	@Transactional
	public void bootstrapEntities(boolean deltaBootstrap)
			throws NGFWApplicationException {
	    RepositoryParam param = new RepositoryParam().userName("").fromClientRequest(false);
        SerializationKey serializationKey = (SerializationKey) managementEntityRepository.getObjectByUuid(SerializationKey.class, "6adc7474-37f8-482b-a9d2-8e0e34d1628a", param);
		// Returning early means a stored key is never replaced.
		if (null != serializationKey) {
		    LOGGER.info("serializationKey is present in the database, Key will not be re-created.");
			localCache(serializationKey);
			return;
		}
		String key = RandomKeyGenerator.generateKey(8);
		serializationKey = new SerializationKey();
		serializationKey.setKey(key);
		serializationKey.setUuid("6adc7474-37f8-482b-a9d2-8e0e34d1628a");
        // The record is stored before it is cached, inside the same transaction.
        managementEntityRepository.create(SerializationKey.class, serializationKey, param);
		localCache(serializationKey);
	}
	
	/**
	 * Any cached value under this name is overwritten.
	 */
	private void localCache(SerializationKey serializationKey) {
		cache.setKey("encryptionkey", serializationKey.getKey());
	}

}
