/*
 * Handles AnyConnect package entities imported from older releases. After the package entity is
 * saved, postSaveData checks the source version, loads the first RaVpn from the repository, copies
 * the package file list into it and persists it. For newer versions, or when no RaVpn exists,
 * nothing is written and the entity is returned as is.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Handler class for {@link AnyConnectPackages} upgrade from versions below 640.
 * <pre>
 * This handler will retrieve the {@link AnyConnectPackages} entity and set AnyConnectPackageFiles in
 * {@link RaVpn} entity
 * </pre>
 * @see UpgradeHandler
 * @see ConfigEntityHandler
 */
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("AnyConnectPackagesHandler")
public class AnyConnectPackagesHandler extends ConfigEntityHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnyConnectPackagesHandler.class);
    /**
     * Used to read the stored RaVpn and persist it with the copied package files.
     */
    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Retrieve {@link RaVpn} entity from DB
     */
    private RaVpn getRaVpnFromDb(ImporterParam param) throws NGFWApplicationException {
        // Returns the first entity in the list's iteration order, or null when the list, its
        // entity collection or both are missing or empty.
        EntityList<RaVpn> el = configurationEntityRepository.getAll(RaVpn.class, param);
        if (el != null && el.getEntities() != null && el.getEntities().size() > 0) {
            return el.getEntities().iterator().next();
        }
        return null;
    }

    /**
     * True if version is below 640
     */
    private boolean isBelow640Version(String originalSwVersion) {
        return (originalSwVersion.startsWith("6.2.3") || originalSwVersion.startsWith("6.2.2")
                || originalSwVersion.startsWith("6.2.1") || originalSwVersion.startsWith("6.2.0")
                || originalSwVersion.startsWith("6.3.0"));
    }

    /**
     * Copies the package files into the existing {@link RaVpn} entity.
     * {@inheritDoc}
     */
    @Override
    public <T extends Entity> T postSaveData(Class<T> entityClass, T entity,
                                             String originalSwVersion,
                                             Map<String, UpgradeHandler> handlersMap, IdEntityImportContext context,
                                             ImporterParam param) throws NGFWApplicationException {
        // Only old source versions trigger the copy; the info log below is also limited to them.
        if (isBelow640Version(originalSwVersion)) {
            RaVpn ravpn = getRaVpnFromDb(param);
            if (ravpn != null) {
                LOGGER.info("RaVpn already present in DB. Updating anyconnectPackageFiles in RaVpn.");
                // Replaces the RaVpn's package file list with the entity's whole list rather than
                // merging the two.
                ravpn.setAnyconnectPackageFiles(((AnyConnectPackages) entity).getPackageFiles());
                configurationEntityRepository.persist(RaVpn.class, ravpn, param);
            }
            LOGGER.info("Anyconnectpackage object processing done.");
        }
        // The package entity itself is returned unmodified on every path.
        return entity;
    }

}
