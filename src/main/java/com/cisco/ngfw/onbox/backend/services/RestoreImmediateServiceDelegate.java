/*
 * Steps into the creation of a RestoreImmediate entity to encrypt the supplied encryption key,
 * then runs the wrapped create call and returns its result.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.RestoreImmediate;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class RestoreImmediateServiceDelegate implements
        EntityServiceDelegate<RestoreImmediate> {

    public RestoreImmediateServiceDelegate() {
    }

    @Override
    public RestoreImmediate create(@NotNull Class<RestoreImmediate> entityClass, @NotNull RestoreImmediate object,
            @NotNull ServiceParam serviceParam, NgfwCallable<RestoreImmediate> entityService)
            throws NGFWApplicationException{

        // Only a present, non-empty key is encrypted; a null key object or an empty string goes
        // through untouched. The key is swapped for a new EncryptedString holding the encrypted
        // text before entityService.call() runs, so the call that follows sees the encrypted value
        // on the object.
        if (null != object.getEncryptionKey() && !StringUtils.isEmpty(object.getEncryptionKey().getEncryptedString())) {
            String encryptedKeyStr = EncryptionUtil.encrypt(object.getEncryptionKey().getEncryptedString());
            object.setEncryptionKey(new EncryptedString(encryptedKeyStr));
        }
        return entityService.call();

    }
}
