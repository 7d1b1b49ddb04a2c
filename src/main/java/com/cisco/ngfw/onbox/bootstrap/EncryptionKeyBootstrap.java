package com.cisco.ngfw.onbox.bootstrap;

import static com.cisco.ngfw.onbox.constants.CommonConstants.ENCRYPTION_KEY;
import static com.cisco.ngfw.onbox.constants.CommonConstants.ENCRYPTION_KEY64;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.google.common.io.BaseEncoding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * EncryptionKeyBootstrap is responsible for creating the
 * encryption key.
 */
@BootstrapComponent("EncryptionKeyBootstrap")
public class EncryptionKeyBootstrap extends EntityBootstrap {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionKeyBootstrap.class);

    /**
     * The fixed UUID makes every bootstrap run look up and create the same single row, so the key
     * survives restarts and is never duplicated.
     */
    private static final String ENCRYPTION_KEY_UUID = "6adc7474-37f8-482b-a9d2-8e0e34d1628a";

    @Autowired
    private NGFWCache cache;

    @Autowired
    private ManagementEntityRepository managementEntityRepository;
    /**
     * @throws NGFWApplicationException if unable to create the default entry in the data store
     */
    @Override
    @Transactional
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // An internal request source with an empty user name marks this as a system call rather
        // than a user request.
        RepositoryParam param = new RepositoryParam<>().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        SerializationKey serializationKey = managementEntityRepository.getObjectByUuid(SerializationKey.class, ENCRYPTION_KEY_UUID, param);

        // An existing key must be reused; generating a new one would leave data encrypted with the
        // stored key unreadable.
        if(null != serializationKey) {
            LOGGER.info("serializationKey is present in the database, Key will not be re-created.");
            initializeCache(serializationKey);
            return;
        }

        // Create a new encryption key and store it in the db.
        String key = EncryptionUtil.generateSecretKeyString();
        // The new key gets the fixed UUID before it is created, so the lookup above finds it on
        // every later run.
        serializationKey = new SerializationKey();
        serializationKey.setKey(key);
        serializationKey.setUuid(ENCRYPTION_KEY_UUID);

        managementEntityRepository.create(SerializationKey.class, serializationKey, param);

        // Add the key to cache
        initializeCache(serializationKey);
    }


    /**
     * Initializes the encryption key in the cache.
     * Adds key as a String and as a byte array.
     */
    private void initializeCache(SerializationKey serializationKey){
        // The stored key string is expected to be Base64; a value that does not decode makes the
        // second cache write throw.
        String key = serializationKey.getKey();
        cache.setKey(ENCRYPTION_KEY, key);
        // Both forms are cached under separate names so readers needing raw bytes skip decoding on
        // every use.
        cache.setKey(ENCRYPTION_KEY64, BaseEncoding.base64().decode(key));
    }
}
