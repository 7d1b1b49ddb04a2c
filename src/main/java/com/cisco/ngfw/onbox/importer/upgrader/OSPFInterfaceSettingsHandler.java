/*
 * Transforms imported OSPF interface settings. It rejects any class that is not
 * OSPFInterfaceSettings; for releases matched by isBelow660Version it sets a fixed VRF id, then
 * runs the ConfigEntityHandler transform. The version list and the VRF id match those in
 * OSPFHandler, so settings and processes from the same source agree.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("OSPFInterfaceSettingsHandler")
public class OSPFInterfaceSettingsHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = Logger.getLogger(OSPFInterfaceSettingsHandler.class);

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass,
            T entity, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,
            ImporterParam param)
            throws NGFWApplicationException {
        // A wrong class raises an application error with code VAL.upgradeIncorrectTypeInvocation
        // before the cast below can fail.
        if (!OSPFInterfaceSettings.class.isAssignableFrom(entityClass)) {
            LOGGER.error("OSPFInterfaceSettingsUpgrade does not support types other than OSPFInterfaceSettings");
            throw new NGFWApplicationException(new ApplicationException("VAL.upgradeIncorrectTypeInvocation", new String []{}));
        }

        OSPFInterfaceSettings ospfIntfEntity = (OSPFInterfaceSettings) entity;
        if (isBelow660Version(originalSwVersion)) {
            // Only the VRF id changes here; every other field reaches the superclass as imported.
            ospfIntfEntity.setVrfId("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");
        } 

		return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
	}
	
    /**
     * Same eight prefixes as in OSPFHandler. For example, 6.3.0-83 is true and 6.6.0 is false;
     * both lists must stay in step if the cut-off release changes.
     */
    private boolean isBelow660Version(String originalSwVersion) {
        return originalSwVersion.startsWith("6.1.0") ||
                originalSwVersion.startsWith("6.2.3") ||
                originalSwVersion.startsWith("6.2.2") ||
                originalSwVersion.startsWith("6.2.1") ||
                originalSwVersion.startsWith("6.2.0") ||
                originalSwVersion.startsWith("6.3.0") ||
                originalSwVersion.startsWith("6.4.0") ||
                originalSwVersion.startsWith("6.5.0");
    }

}
