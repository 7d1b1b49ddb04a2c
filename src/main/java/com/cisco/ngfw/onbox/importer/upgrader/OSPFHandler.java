/*
 * Transforms imported OSPF routing processes. transformObject rejects any entity class that is not
 * OSPF. For source releases matched by isBelow660Version it sets one fixed VRF id on the process,
 * then delegates to the RoutingProtocolHandler transform. The configuration repository is received
 * through the constructor and handed to the superclass.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("OSPFHandler")
public class OSPFHandler extends RoutingProtocolHandler {
    
    private static final Logger LOGGER = Logger.getLogger(OSPFHandler.class);
    
    /**
     * Constructor injection, because the superclass needs the repository when it is constructed.
     */
    @Autowired
    public OSPFHandler(ConfigurationEntityRepository configurationEntityRepository) {
        super(configurationEntityRepository);
    }

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass,
            T entity, String originalSwVersion,
            Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,
            ImporterParam param)
            throws NGFWApplicationException {
        // A wrong class is turned into an application error with code
        // VAL.upgradeIncorrectTypeInvocation and no arguments, rather than a cast failure on the
        // next line.
        if (!OSPF.class.isAssignableFrom(entityClass)) {
            LOGGER.error("OSPFUpgradeHandler does not support types other than OSPF");
            throw new NGFWApplicationException(new ApplicationException("VAL.upgradeIncorrectTypeInvocation", new String []{}));
        }

        OSPF ospfEntity = (OSPF) entity;
        if (isBelow660Version(originalSwVersion)) {
            // OSPFInterfaceSettingsHandler writes the same fixed VRF id for the same releases, so
            // processes and interface settings imported from these releases end up on one VRF.
            ospfEntity.setVrfId("42e95fbf-fd5a-42bf-a95f-bffd5a42bfd6");
        } 

        return super.transformObject(entityClass, entity, originalSwVersion, handlersMap, context, param);
    }

    /**
     * Prefix match against eight fixed release strings. For example, 6.5.0-120 is true, while
     * 6.6.0 and 6.2.4 are false because neither prefix is listed.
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
