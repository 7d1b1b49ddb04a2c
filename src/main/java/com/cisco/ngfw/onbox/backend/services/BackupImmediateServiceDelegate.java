/*
 * Prepares the encryption key of an immediate backup and then runs the create service call.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BackupImmediate;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Service delegate for BackupImmediate
 */

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackupImmediateServiceDelegate implements EntityServiceDelegate<BackupImmediate> {
    @Override
    public BackupImmediate create(@NotNull Class<BackupImmediate> entityClass, @NotNull BackupImmediate object,
        @NotNull ServiceParam serviceParam, NgfwCallable<BackupImmediate> entityService) throws NGFWApplicationException {

        EncryptedString encryptKey = object.getEncryptionKey();
        // A missing key is left as is. An empty key is removed, so the backup is created without
        // one. Otherwise the plain text in the key is replaced in place by its encrypted form
        // before the service sees it.
        if (encryptKey != null) {
            if (StringUtils.isEmpty(encryptKey.getEncryptedString())) {
                object.setEncryptionKey(null);
            } else {
                String eStr = EncryptionUtil.encrypt(encryptKey.getEncryptedString());
                encryptKey.setEncryptedString(eStr);
            }
        }
        return entityService.call();
    }
}
