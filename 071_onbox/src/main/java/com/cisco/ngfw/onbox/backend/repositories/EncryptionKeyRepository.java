/*
 * Loads the stored serialization key into the shared NGFWCache when the bean starts. The
 * class-level MANDATORY propagation requires an existing transaction for proxied calls, and none
 * exists during @PostConstruct, so init opens its own from the PlatformTransactionManager.
 * loadCache then reads SerializationKey entities through the inherited getAll and stores the first
 * one's key.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.SerializationKey;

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
 * Repository that loads the {@link SerializationKey} from the persistence layer into the cache.
 */
@Transactional(propagation = Propagation.MANDATORY)
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class EncryptionKeyRepository extends ManagementEntityRepositoryImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptionKeyRepository.class);

    @Autowired
    private NGFWCache cache;

    @Autowired
    private PlatformTransactionManager txManager;


    @PostConstruct
    public void init() {
        // Any exception while loading is logged and rolled back, so startup continues with no key
        // cached.
        TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
        try {
            loadCache();
            txManager.commit(txStatus);
        } catch (Exception e) {
            LOGGER.error("Exception was generated while loading the cache - {}", e.getMessage());
            txManager.rollback(txStatus);
        }
    }

    private void loadCache() {
        // Reads all SerializationKey entities with no sort, skip or limit, under an empty user
        // name.
        EntityList<SerializationKey> serializationKey = getAll(SerializationKey.class,
                ConfigurationEntityRepository.NO_SORT, EntityRepository.NO_SKIP, EntityRepository.NO_LIMIT,
                new RepositoryParam<>().userName(""));
        Iterator<SerializationKey> serializationKeyList;
        // A null list leaves the cache unchanged. Otherwise only the first entity's key is stored,
        // under the cache key "encryptionkey".
        if (serializationKey != null) {
            serializationKeyList = serializationKey.getEntities().iterator();
            SerializationKey key = serializationKeyList.next();
            cache.setKey("encryptionkey", key.getKey());
        }
    }

}
