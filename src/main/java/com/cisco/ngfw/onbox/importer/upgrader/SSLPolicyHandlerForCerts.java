/*
 * Applies only the default certificate-group step to imported SSL policies, without the rule
 * handling of the container-based SSL policy handler. Exports that the shared utility reports as
 * 6.7 or newer are returned untouched. Older ones get the default group added, and the outcome is
 * logged.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicy;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SSLPolicyHandlerForCerts")
public class SSLPolicyHandlerForCerts extends ConfigEntityHandler
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLPolicyHandlerForCerts.class);

    @Autowired
    private SSLPolicyUpgradeHandlerUtil sslUtil;

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException
    {
        // For 6.7 and newer, the entity is returned as it is, before any cast to SSLPolicy.
        if (!sslUtil.isBelow670Version(originalSwVersion)) {
            return entity;
        }
        SSLPolicy sslPolicy = (SSLPolicy) entity;
        // The boolean from the utility only selects the log message; the policy is returned either
        // way.
        boolean updated = sslUtil.addDefaultCertGroup(sslPolicy, param);
        if (updated) {
            LOGGER.info("ssl policy updated");
        }else{
            LOGGER.info("ssl policy not updated");
        }
        // The same instance is returned, cast back to the caller's type without a check.
        return (T) sslPolicy;

    }
}
