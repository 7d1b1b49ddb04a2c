/*
 * Builds the file operations that place AnyConnect package files on disk0. collect gathers the
 * UUIDs of all AnyConnectPackageFile entities. It then finds AnyConnectPackages and RaVpn objects
 * in the DEPLOYING or DEPLOYED state that reference any of them. The package files of those
 * objects that are not being deleted become copy entries from the local disk-file store to
 * /mnt/disk0/anyconnpkgs, with the name forced to end in .pkg. A purge of that directory is placed
 * before the copies when there is something to copy or the directory exists.
 */
package com.cisco.ngfw.onbox.cli.deployment.filecollectors;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.LinaFileCollector;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackages;
import com.cisco.ngfw.onbox.models.vpn.ravpn.RaVpn;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AnyConnectPackageFileCollector implements LinaFileCollector {

    private static final RepositoryParam REPOSITORY_PARAM = RepositoryParam.internal();
    private static final String PKGS_DISK0_PATH = "/mnt/disk0/anyconnpkgs";
    private static final String PKG_EXTENSION = ".pkg";
    private final ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Root of the local disk-file store, injected from configuration; used as the source path
     * prefix for every copy entry.
     */
    @Value("${DiskFileObject.location}")
    private String diskFileRootDir;

    @Autowired
    public AnyConnectPackageFileCollector(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    public FileContainer collect() {
        // The UUIDs of every known package file, used to decide which owning objects are relevant.
        Collection<String> allFilesUuidCollection = configurationEntityRepository
                .getAll(AnyConnectPackageFile.class, REPOSITORY_PARAM)
                .getEntities()
                .stream()
                .map(IdEntity::getUuid)
                .collect(Collectors.toList());

        Set<AnyConnectPackages> anyConnectPackageSet = findAllAffectedObjectsOfType(AnyConnectPackages.class,
                AnyConnectPackages::getPackageFiles, allFilesUuidCollection);
        Set<RaVpn> raVpnSet = findAllAffectedObjectsOfType(RaVpn.class, RaVpn::getAnyconnectPackageFiles, allFilesUuidCollection);

        // Entries from both owner types are concatenated without de-duplication.
        List<LinaFileDeploymentTableEntry> filesToDeploy = Stream.of(
                getDeployingFiles(anyConnectPackageSet, AnyConnectPackages::getPackageFiles),
                getDeployingFiles(raVpnSet, RaVpn::getAnyconnectPackageFiles)
        )
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // The existence check looks at the local filesystem where this code runs. A leftover
        // directory is thus purged even when no files remain to deploy.
        if (CollectionUtils.isNotEmpty(filesToDeploy) || new File(PKGS_DISK0_PATH).exists()) {
            // Purge the directory on the Lina fs if there are files to deploy or if it still exists there,
            // so that stale files get removed
            LinaDirPurgeTableEntry linaDirPurgeTableEntry = new LinaDirPurgeTableEntry(PKGS_DISK0_PATH, 0);
            return new FileContainer(Collections.singletonList(linaDirPurgeTableEntry), filesToDeploy);
        }

        // No purge entry is added when there is nothing to copy and the directory is absent.
        return new FileContainer(filesToDeploy);
    }

    private <T extends ConfigEntity> Set<T> findAllAffectedObjectsOfType(Class<T> objectClass,
                                                                         Function<T, Set<AnyConnectPackageFile>> function,
                                                                         Collection<String> allFilesUuidCollection) {
        Collection<T> allObjects = configurationEntityRepository.getAllObjectsOfType(objectClass, REPOSITORY_PARAM);
        List<T> deployingObjects = getEntitiesWithState(allObjects, ObjectState.DEPLOYING);
        List<T> deployedObjects = getEntitiesWithState(allObjects, ObjectState.DEPLOYED);

        // The UUID comparator keeps objects sharing a UUID only once, and since addAll keeps the
        // existing element, the DEPLOYING copy is the one kept.
        TreeSet<T> deployingOrDeployedObjects = new TreeSet<>(Comparator.comparing(IdEntity::getUuid));
        deployingOrDeployedObjects.addAll(deployingObjects);
        deployingOrDeployedObjects.addAll(deployedObjects);

        // The result is a HashSet-style set built with equals/hashCode, no longer ordered by UUID.
        return deployingOrDeployedObjects.stream()
                .filter(object -> isObjectContainsAnyConnectPackageFilesIn(object, function, allFilesUuidCollection))
                .collect(Collectors.toSet());
    }

    /**
     * Matches the exact state only; objects in any other state are dropped.
     */
    private <T extends ConfigEntity> List<T> getEntitiesWithState(Collection<T> entities, ObjectState state) {
        return entities.stream()
                .filter(entity -> entity.getObjectState() == state)
                .collect(Collectors.toList());
    }

    private <T> boolean isObjectContainsAnyConnectPackageFilesIn(T object, Function<T, Set<AnyConnectPackageFile>> function,
                                                                 Collection<String> allFilesUuidCollection) {
        Set<AnyConnectPackageFile> anyConnectPackageFiles = function.apply(object);
        // True if at least one referenced file's UUID is among all package files; an empty set
        // gives false.
        return anyConnectPackageFiles.stream().map(IdEntity::getUuid).anyMatch(allFilesUuidCollection::contains);
    }

    /**
     * Files copied into the disk0:/anyconnpkgs directory get the .pkg extension appended
     * unless they already have it.
     * @param diskFile file for copy to disk0
     * @return output file name for disk0 copy
     */
    public static String getCopyToFileName(DiskFileObject diskFile) {
        String name = diskFile.getName();
        // The check ignores case: "client.PKG" stays as is, while "client" becomes "client.pkg".
        if (!StringUtils.endsWithIgnoreCase(name, PKG_EXTENSION)) {
            return name + PKG_EXTENSION;
        }
        return name;
    }

    /*
     * Get the files of the entities that are not being removed
     */
    private <T extends ConfigEntity> List<LinaFileDeploymentTableEntry> getDeployingFiles(Collection<T> entitiesCollection,
                                      Function<T, Set<AnyConnectPackageFile>> function) {
        if (CollectionUtils.isEmpty(entitiesCollection)) {
            return Collections.emptyList();
        }

        // Entities whose predecessor records a DEL action are skipped, so their files are not
        // copied.
        return entitiesCollection.stream()
                .filter(this::isNotRemovingEntity)
                .map(entity -> getLinaFileDeploymentTableEntries(function.apply(entity)))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /*
    Generates LinaFileDeploymentTableEntry objects and returns a list with all of them.
     */
    private List<LinaFileDeploymentTableEntry> getLinaFileDeploymentTableEntries(Set<AnyConnectPackageFile> files) {
        if (CollectionUtils.isEmpty(files)) {
            return Collections.emptyList();
        }

        // Each entry copies from diskFileRootDir/diskFileName to /mnt/disk0/anyconnpkgs/<name>.pkg
        // and carries the file's MD5 checksum.
        return files.stream()
                .map(file -> new LinaFileDeploymentTableEntry(
                        file.getName(),
                        diskFileRootDir + "/" + file.getDiskFileName(),
                        getCopyToLinaFilePath(file),
                        file.getMd5Checksum())
                )
                .collect(Collectors.toList());
    }

    private static String getCopyToLinaFilePath(AnyConnectPackageFile packageFile) {
        String fileName = getCopyToFileName(packageFile);
        return PKGS_DISK0_PATH + "/" + fileName;
    }

    private boolean isNotRemovingEntity(ConfigEntity entity) {
        // An entity with no predecessor counts as not being removed.
        return entity.getPredecessor() == null
                || entity.getPredecessor().getAction() != ActionType.DEL;
    }
}
