/*
 * Encrypts an HTTP proxy's password in the management entity hooks that run before create and
 * update. Both hooks ignore other entity types, proxies with a null password and imports. On
 * update, a masked password from a client keeps the stored ciphertext, read back by uuid; in every
 * other case the password is encrypted afresh.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityDbActionListener;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.HTTPProxy;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens for HTTPProxy writes and encrypts the proxy's password before the entity is stored;
 * HTTPProxySyncer decrypts it again for the platform. A proxy without a password is left as it is.
 */
@Component
public class HTTPProxyDbEventHandler implements ManagementEntityDbActionListener {

    private static Logger logger = LoggerFactory.getLogger(HTTPProxyDbEventHandler.class);

    @Autowired
    EntityRepository entityRepository;

    public <T extends ManagementEntity> void preCreateManagement(Class<T> cls, T newObject, RepositoryParam param, DbEventParams eventParams) {
        // A create has no stored value to fall back on, so any password given is encrypted, masked
        // or not.
        if (newObject instanceof HTTPProxy && hasPasswordToEncrypt((HTTPProxy) newObject, param)) {
            encryptPassword((HTTPProxy) newObject);
        }
    }

    /**
     * A masked password from a client edit is the placeholder it read, so the stored ciphertext is
     * kept instead of encrypting the mask; any other password is taken as plain text.
     */
    public <T extends ManagementEntity> void preUpdateManagement(Class<T> cls, T updateObject, RepositoryParam param, DbEventParams eventParams) {
        if (updateObject instanceof HTTPProxy && hasPasswordToEncrypt((HTTPProxy) updateObject, param)) {
            HTTPProxy httpProxy = (HTTPProxy) updateObject;
            // Both conditions are needed: a masked value that does not come from a client request
            // is encrypted as it stands.
            if (httpProxy.getPassword().isMasked() && param.isFromClientRequest()) {
                HTTPProxy proxyInDb = entityRepository.getObjectByUuid(HTTPProxy.class, httpProxy.getUuid(), param);
                // A new wrapper around the stored ciphertext replaces the mask, so the mask itself
                // is not saved.
                httpProxy.setPassword(new EncryptedString(proxyInDb.getPassword().getEncryptedString()));
            } else {
                encryptPassword(httpProxy);
            }
        }
    }

    /**
     * An imported proxy keeps its password as given: the import (HTTPProxyHandler) and an HA
     * import hand it over encrypted already.
     */
    private boolean hasPasswordToEncrypt(HTTPProxy httpProxy, RepositoryParam param) {
        // Checked by parameter type, so any parameter that is an ImporterParam skips encryption.
        if (param instanceof ImporterParam) {
            logger.info("Skipping re-encryption of the HTTP proxy's password because of import");
            return false;
        }
        return httpProxy.getPassword() != null;
    }

    private void encryptPassword(HTTPProxy httpProxy) {
        // The wrapper's string is taken as plain text here and replaced by a new wrapper holding
        // the encryption result. Running this twice would encrypt the ciphertext again, which is
        // why imported proxies skip it.
        httpProxy.setPassword(new EncryptedString(EncryptionUtil.encrypt(httpProxy.getPassword().getEncryptedString())));
    }
}
