/*
 * Before the AnyConnect packages entity is written, purges each stored package file that the
 * entity no longer lists. The write hook collects the uuids of the files still referenced, and
 * deleteFileObjs then removes every stored package file whose uuid is missing from that set. The
 * read hook is overridden to do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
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
public class AnyConnectPackagesDbEventHandler extends ConfigEntityDbEventHandlerBase<AnyConnectPackages> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    private static Logger logger = LoggerFactory.getLogger(AnyConnectPackagesDbEventHandler.class);

    @Override
    public void afterDbReadEvent(Collection<AnyConnectPackages> entities, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {

    }

    /**
     * The purge runs for every event type. On DEL the set stays empty, so every stored package
     * file is deleted.
     */
    @Override
    public void beforeDbWriteEvent(AnyConnectPackages entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        Set<String> packageFileUuids = new HashSet<>();
        if (!DbEventParams.DbEventType.DEL.equals(dbEventParams.getDbEventType())) {
            getPackageFilesBeingUsed(packageFileUuids, entity);
        }
        deleteFileObjs(packageFileUuids, repositoryParam);
    }

    /**
     * A null entity or an empty file list adds nothing. In that case the later purge removes every
     * package file.
     */
    private void getPackageFilesBeingUsed(Set<String> uuidsUsed, AnyConnectPackages packages) {
        if (packages == null) {
            return;
        }
        if (packages.getPackageFiles() != null && !packages.getPackageFiles().isEmpty()) {
            for (AnyConnectPackageFile pkgFileInUse : packages.getPackageFiles()) {
                logger.debug("package still in use: " + pkgFileInUse.getDiskFileName());
                uuidsUsed.add(pkgFileInUse.getUuid());
            }
        }
    }

    /**
     * Example: if stored files have uuids a, b and c and the entity lists only a, then b and c are
     * deleted. Deleting goes through the repository, which may fire the package file's own
     * handlers.
     */
    private void deleteFileObjs(Set<String> packageFileUuids, RepositoryParam repositoryParam) {
        EntityList<AnyConnectPackageFile> packageFileList = configurationEntityRepository.getAll(AnyConnectPackageFile.class,
                repositoryParam);
        for (AnyConnectPackageFile pkgFile : packageFileList.getEntities()) {
            if (!packageFileUuids.contains(pkgFile.getUuid())) {
                logger.info("purging AnyConnectPackageFile with filename " + pkgFile.getDiskFileName());
                configurationEntityRepository.delete(AnyConnectPackageFile.class, pkgFile.getUuid(), repositoryParam);
            }
        }
    }
}
