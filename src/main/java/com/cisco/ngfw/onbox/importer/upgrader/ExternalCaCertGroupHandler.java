/*
 * Handles external CA certificate groups during import. transformObject only logs and returns the
 * entity unchanged. After the entity is saved, postSaveData asks SSLPolicyUpgradeHandlerUtil
 * whether the source version is below 6.7.0. If it is, and the group's UUID matches one fixed
 * value ignoring case, it asks the util to associate the group with the SSL policy and logs
 * whether that happened. The saved entity is returned on every path.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.ExternalCACertificateGroup;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("ExternalCaCertGroupHandler")
public class ExternalCaCertGroupHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExternalCaCertGroupHandler.class);

    /**
     * This util supplies both the version test and the association step used after save.
     */
    @Autowired
    private SSLPolicyUpgradeHandlerUtil sslUtil;

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {

        LOGGER.info("upgraded external ca certificate group");
        return entity;
    }

    @Override
    public <T extends Entity> T postSaveData(Class<T> entityClass, T entity, String originalSwVersion, Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context, ImporterParam param) throws NGFWApplicationException {
        // The cast comes before the version check, so an entity of another type fails here even
        // for newer source versions.
        ExternalCACertificateGroup externalCertGroup = (ExternalCACertificateGroup) entity;
        if(!sslUtil.isBelow670Version(originalSwVersion)) {  // not below 6.7.0
            return entity;
        }

        // only this specific group gets associated with the SSL policy
        if ("49adf398-c01d-11e6-be59-51eddb69b996".equalsIgnoreCase(externalCertGroup.getUuid())) {
            LOGGER.info("updating ssl policy association with the external ca certificate group");
            // A false result is only logged; the entity is still returned and the import carries
            // on.
            if (sslUtil.associateWithSSLPolicy(externalCertGroup, param)) {
                LOGGER.info("ssl policy updated");
            } else {
                LOGGER.info("ssl policy not updated");
            }
        }
        return entity;
    }
}
