/*
 * Before each write of the AnyConnectPackages configuration, collects the uuids of the package
 * files the written object still lists and deletes every stored AnyConnectPackageFile whose uuid
 * is not among them. On a delete event no uuids are collected, so every package file is purged.
 * The read hook makes no changes. Both steps go through the injected repository using the caller's
 * RepositoryParam.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnyConnectPackagesDbEventHandler implements ConfigEntityDbEventHandler<AnyConnectPackages> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private static Logger logger = LoggerFactory.getLogger(AnyConnectPackagesDbEventHandler.class);


    /**
     * Read hook with no body, so read results pass through unchanged.
     */
    public void afterDbReadEvent(Collection<AnyConnectPackages> dbReadObject, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {

    }

    @Override
    public void beforeDbWriteEvent(AnyConnectPackages dbWriteObject, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {

        // The set starts empty; for DEL it stays empty, so deleteFileObjs removes every package
        // file.
        Set<String> packageFileUuids = new HashSet<>();
        // Example: an EDIT whose object lists files A and B keeps A and B and deletes a stored
        // file C.
        if (!DbEventType.DEL.equals(dbEventParams.getDbEventType())) {
            getPackageFilesBeingUsed(packageFileUuids, dbWriteObject);
        }

        // Runs for every event type, including after an early return for a null object or an empty
        // file list; in those cases every stored package file is deleted.
        deleteFileObjs(packageFileUuids, repositoryParam);
    }

    /**
     * Get the set of file objects being used by this write event
     */
    private void getPackageFilesBeingUsed(Set<String> uuidsUsed, AnyConnectPackages packages) {

        if (packages == null) {
            return;
        }

        if (packages.getPackageFiles() == null || packages.getPackageFiles().isEmpty()) {
            return;
        }

        for (AnyConnectPackageFile pkgFileInUse : packages.getPackageFiles()) {
            logger.debug("package still in use: " + pkgFileInUse.getDiskFileName());
            // Duplicate uuids collapse in the set, so a file listed twice is kept once.
            uuidsUsed.add(pkgFileInUse.getUuid());
        }

    }

    /**
     * Deletes every AnyConnectPackageFile entity whose uuid is not in the given set of package files still in use.
     */
    private void deleteFileObjs(Set<String> packageFileUuids, RepositoryParam repositoryParam) {

        // Get all AnyConnectPackageFile entities from DB
        EntityList<AnyConnectPackageFile> packageFileList =
                configurationEntityRepository.getAll(AnyConnectPackageFile.class, repositoryParam);

        // Purge each package file that is no longer referenced.
        for (AnyConnectPackageFile pkgFile : packageFileList.getEntities()) {
            // Only membership in the in-use set matters; file contents or names are not compared.
            if (!packageFileUuids.contains(pkgFile.getUuid())) {
                logger.info("purging AnyConnectPackageFile with filename " + pkgFile.getDiskFileName());
                configurationEntityRepository.delete(AnyConnectPackageFile.class, pkgFile.getUuid(), repositoryParam);
            }
        }
    }

}
