/*
 * Loads the stored serialization key into NGFWCache at startup. Since the class requires an
 * existing transaction for its calls, init opens, commits or rolls back a transaction of its own
 * through the transaction manager around the load. The first SerializationKey found is stored
 * twice: as its text under "encryptionkey", and as base64-decoded bytes under "encryptionkey64".
 * Any exception during loading is logged and rolled back, and the bean is still created with the
 * cache left unset.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.SerializationKey;
import com.google.common.io.BaseEncoding;

import java.util.Collection;
import java.util.Iterator;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * MANDATORY propagation makes calls through the proxy fail unless a transaction is already active.
 */
@Transactional(propagation = Propagation.MANDATORY)
@Component
@Scope(proxyMode= ScopedProxyMode.TARGET_CLASS)

public class EncryptionKeyRepository extends ManagementEntityRepositoryImpl {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionKeyRepository.class);

    @Autowired
    private NGFWCache cache;

    @Autowired
    private PlatformTransactionManager txManager;

    @PostConstruct
    public void init() {

        // A default definition uses REQUIRED propagation, so a new transaction is started here
        // when none is active.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            initializeCache();
            txManager.commit(txStatus);

        } catch (Exception e) {
            LOGGER.error("Exception was generated while loading the cache - {}", e.getMessage());
            // After a rollback the exception is not rethrown, so startup goes on without the keys
            // in the cache.
            txManager.rollback(txStatus);
        }
    }

    private void initializeCache() {

        Collection<SerializationKey> serializationKey = getAllObjects(SerializationKey.class, ConfigurationEntityRepository.NO_SORT, -1l, -1l, new RepositoryParam());
        if (serializationKey != null) {
            Iterator<SerializationKey> serializationKeyList = serializationKey.iterator();
            // Only the first key is used. An empty collection makes next() throw
            // NoSuchElementException, which init catches and rolls back.
            SerializationKey key = serializationKeyList.next();
            cache.setKey("encryptionkey", key.getKey());
            // The decode throws IllegalArgumentException for text that is not valid base64, and
            // init handles it the same way.
            cache.setKey("encryptionkey64", BaseEncoding.base64().decode(key.getKey()));
        }
    }
}
