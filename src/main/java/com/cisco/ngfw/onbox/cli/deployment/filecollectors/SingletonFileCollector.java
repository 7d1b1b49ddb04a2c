/*
 * Turns the pending change of one configuration type into file-deployment and directory-purge
 * entries. The entities of the type are read from the repository, and their DEPLOYING and DEPLOYED
 * copies are paired by UUID into contexts. collect takes the first non-delete context and writes a
 * local source file for it, then emits a deployment entry that carries the file's MD5. It also
 * purges that context's old and new destination paths. The first delete context's path is purged
 * unless the update targets the same destination. Subclasses map an entity to its file name, paths
 * and content through getDeployParams, and empty content means the entity has no file.
 */
package com.cisco.ngfw.onbox.cli.deployment.filecollectors;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.cli.deltagen.LinaDirPurgeTableEntry;
import com.cisco.ngfw.onbox.cli.deltagen.LinaFileDeploymentTableEntry;
import com.cisco.ngfw.onbox.cli.deployment.LinaFileCollector;
import com.cisco.ngfw.onbox.cli.deployment.OnDeploymentCliDelegate;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate file entries for entities which are singleton.
 *
 */
abstract class SingletonFileCollector<T extends ConfigEntity> implements LinaFileCollector {

    /**
     * Created per instance from the runtime class, so log lines carry the concrete subclass name
     * rather than this abstract type.
     */
    private Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Shared by every repository read in this class; it tags the lookup with the INTERNAL request
     * source.
     */
    private static final RepositoryParam REPOSITORY_PARAM = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
    /**
     * Source of all entities of the collected type; it is read once per collect call, inside
     * getDeployingEntitiesContext.
     */
    private final ConfigurationEntityRepository configurationEntityRepository;

    SingletonFileCollector(ConfigurationEntityRepository configurationEntityRepository) {
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * Immutable result of getDeployParams. srcPath is where createLocalFile writes the content.
     * destPath is the target named by deployment and purge entries and compared by shouldDelete.
     * An empty or null fileContent means the entity has no file, so no entry of either kind is
     * made for it.
     */
    public static class VPNFileDeployParams {

        private final String fileName;
        private final String srcPath;
        private final String destPath;
        private final String fileContent;

        VPNFileDeployParams(final String fileName, final String srcPath, final String destPath, final String fileContent) {
            this.fileName = fileName;
            this.srcPath = srcPath;
            this.destPath = destPath;
            this.fileContent = fileContent;
        }

        public String getFileName() {
            return fileName;
        }

        String getSrcPath() {
            return srcPath;
        }

        String getDestPath() {
            return destPath;
        }

        String getFileContent() {
            return fileContent;
        }
    }

    /**
     * Pairs one UUID's DEPLOYING copy with its DEPLOYED copy; when only a DEPLOYED copy exists,
     * mapToVPNFileDeploymentContext puts that same object in both slots.
     */
    public static class VPNFileDeploymentContext<T extends ConfigEntity> {
        private final T deployingEntity;
        private final T deployedEntity; // this won't be set in case of CREATED entity

        VPNFileDeploymentContext(T deployingEntity, T deployedEntity) {
            this.deployingEntity = deployingEntity;
            this.deployedEntity = deployedEntity;
        }

        public T getDeployingEntity() {
            return deployingEntity;
        }

        public T getDeployedEntity() {
            return deployedEntity;
        }

        /**
         * No deployed copy gives CREATE, equal node IDs give EDIT, and otherwise the deploying
         * copy's predecessor supplies the action. For example, a deploying copy on node N2 paired
         * with a deployed copy on node N1 takes its predecessor's action; this branch is the only
         * source of DEL, which getDeleteContext looks for.
         */
        public ActionType getDeployingAction() {
            if (deployedEntity == null) {
                return ActionType.CREATE;
            } else if (deployingEntity.getNodeId().equals(deployedEntity.getNodeId())) {
                return ActionType.EDIT;
            }
            return deployingEntity.getPredecessor().getAction();
        }
    }

    /**
     * Generates list of files for different actions.
     *
     * For UPDATED state request:
     * - If no deployed entity exists in system(No-NODEID case), then generate Create action
     * - Else, generate Update action
     *
     */
    LinaFileCollector.FileContainer collect(Class<T> entityClass) {
        // Builds one context per UUID that has a DEPLOYING or DEPLOYED copy of the given type.
        List<VPNFileDeploymentContext<T>> deployingEntitiesContext = getDeployingEntitiesContext(entityClass);
        if (CollectionUtils.isEmpty(deployingEntitiesContext)) {
            // Nothing of this type is pending or deployed, so the shared empty container is
            // returned and no local file is touched.
            return FileContainer.EMPTY_FILE_CONTAINER;
        }
        List<LinaFileDeploymentTableEntry> files = new ArrayList<>();
        List<LinaDirPurgeTableEntry> purgeTableEntries = new ArrayList<>();
        // Create runs first, so if writing or hashing the local file throws, the edit and delete
        // steps never run and both lists come back empty.
        try {
            handleEntityCreate(deployingEntitiesContext).ifPresent(files::add);
            purgeTableEntries.addAll(handleEntityEdit(deployingEntitiesContext));
            handleEntityDelete(deployingEntitiesContext).ifPresent(purgeTableEntries::add);
        } catch (IOException | NoSuchAlgorithmException e) { //NoSuchAlgorithmException for MD5 algo
            logger.error("Error while pushing file.", e);
        }
        // Built even after a caught failure, so the caller receives a container rather than an
        // exception.
        return new FileContainer(purgeTableEntries, files);
    }

    /**
     * Must return a non-null params object for any entity passed to it, and a non-null destPath
     * for entities that reach shouldDelete, because the callers read these fields without checks.
     */
    abstract VPNFileDeployParams getDeployParams(T t);

    /**
     * Writes the file of the deploying entity locally and returns its file entry
     * If file content is empty then it returns {@link Optional#empty()}
     *
     */
    Optional<LinaFileDeploymentTableEntry> createFile(VPNFileDeploymentContext<T> deploymentContext)
            throws IOException, NoSuchAlgorithmException {
        // Only the deploying copy is read, so for EDIT the new content replaces whatever the
        // deployed copy had.
        final VPNFileDeployParams vpnDeployParams = getDeployParams(deploymentContext.getDeployingEntity());
        // Empty or null content skips both the local write and the entry, so an entity that
        // cleared its content produces only purge entries.
        if (StringUtils.isNotEmpty(vpnDeployParams.getFileContent())) {
            createLocalFile(vpnDeployParams);
            // The checksum is computed from the content string, not by re-reading the written
            // file.
            return Optional.of(new LinaFileDeploymentTableEntry(
                    vpnDeployParams.getFileName(),
                    vpnDeployParams.getSrcPath(),
                    vpnDeployParams.getDestPath(),
                    getMd5Sum(vpnDeployParams)));
        }
        return Optional.empty();
    }

    Optional<LinaDirPurgeTableEntry> deleteFile(T entity) {
        // Null arrives from handleEntityEdit for a CREATE context, whose deployed slot is empty.
        if (entity == null) {
            return Optional.empty();
        }
        final VPNFileDeployParams vpnDeployParams = getDeployParams(entity);
        /* Only entities with file content have a file to purge */
        if (StringUtils.isNotEmpty(vpnDeployParams.getFileContent())) {
            // Purges the destination path, not the source path; the second argument is always 0
            // here.
            return Optional.of(new LinaDirPurgeTableEntry(vpnDeployParams.getDestPath(), 0));
        }
        return Optional.empty();
    }


    /**
     * Despite its name, this handles any non-delete context, CREATE or EDIT, by writing the full
     * file again.
     */
    private Optional<LinaFileDeploymentTableEntry> handleEntityCreate(List<VPNFileDeploymentContext<T>> deployingEntitiesContext)
            throws IOException, NoSuchAlgorithmException {
        VPNFileDeploymentContext<T> updateContext = getUpdateContext(deployingEntitiesContext);
        if (updateContext != null) {
            return createFile(updateContext);
        }
        return Optional.empty();

    }

    private List<LinaDirPurgeTableEntry> handleEntityEdit(List<VPNFileDeploymentContext<T>> deployingEntitiesContext) {
        List<LinaDirPurgeTableEntry> purgeTableEntries = new ArrayList<>();
        // Looked up again rather than shared with handleEntityCreate; both scan the same list and
        // pick the same first non-delete context.
        VPNFileDeploymentContext<T> updateContext = getUpdateContext(deployingEntitiesContext);
        if (updateContext != null) {
            // Old destination first, then new. For an EDIT whose copies both have content at /d,
            // the path /d appears twice; for CREATE only the new path is purged.
            deleteFile(updateContext.getDeployedEntity()).ifPresent(purgeTableEntries::add);
            deleteFile(updateContext.getDeployingEntity()).ifPresent(purgeTableEntries::add);
        }
        return purgeTableEntries;
    }

    private Optional<LinaDirPurgeTableEntry> handleEntityDelete(List<VPNFileDeploymentContext<T>> deployingEntitiesContext) {
        VPNFileDeploymentContext<T> deleteContext = getDeleteContext(deployingEntitiesContext);
        VPNFileDeploymentContext<T> updateContext = getUpdateContext(deployingEntitiesContext);
        // With both kinds of context present, the deleted entity's path is purged only if it
        // differs from the update's destination.
        if (deleteContext != null && updateContext != null) {
            if (shouldDelete(updateContext, deleteContext)) {
                return deleteFile(deleteContext.getDeployingEntity());
            }
            // Else, Don't process delete as update has already removed/over-written the file.
            return Optional.empty();
        } else if (deleteContext != null) {
            // No update competes, so the deleted entity's destination is purged if it had content.
            return deleteFile(deleteContext.getDeployingEntity());
        }
        return Optional.empty();
    }

    /**
     * Example: update destPath /x and delete destPath /x give false, so no purge is emitted for
     * the delete; /x against /y gives true.
     */
    private boolean shouldDelete(VPNFileDeploymentContext<T> updateContext, VPNFileDeploymentContext<T> deleteContext) {
        final VPNFileDeployParams updateDeployParams = getDeployParams(updateContext.getDeployingEntity());
        final VPNFileDeployParams deleteDeployParams = getDeployParams(deleteContext.getDeployingEntity());
        /* We will process DEL action only if update is not over-writing the file */
        return !deleteDeployParams.getDestPath().equals(updateDeployParams.getDestPath());
    }

    /**
     * Returns the first context whose action is not DEL, or null. The order follows the union
     * view, whose iteration starts with UUIDs of the DEPLOYING map, so with several candidates the
     * pick depends on hash map order.
     */
    private VPNFileDeploymentContext<T> getUpdateContext(List<VPNFileDeploymentContext<T>> deployingEntitiesContext) {
        for (VPNFileDeploymentContext<T> eachContext : deployingEntitiesContext) {
            if (eachContext.getDeployingAction() != ActionType.DEL) {
                return eachContext;
            }
        }
        return null;
    }

    /**
     * Mirror of getUpdateContext for DEL, with the same order rule and null when no context
     * qualifies.
     */
    private VPNFileDeploymentContext<T> getDeleteContext(List<VPNFileDeploymentContext<T>> deployingEntitiesContext) {
        for (VPNFileDeploymentContext eachContext : deployingEntitiesContext) {
            if (eachContext.getDeployingAction() == ActionType.DEL) {
                return eachContext;
            }
        }
        return null;
    }

    private void createLocalFile(VPNFileDeployParams vpnDeployParams) throws IOException {
        // The content goes to srcPath; destPath is only recorded in entries.
        File file = new File(vpnDeployParams.srcPath);
        // Deleted first because createNewFile returns false for an existing file, which would
        // otherwise raise the exception below.
        Files.deleteIfExists(file.toPath());
        // A false from either createNewFile or setWritable aborts with an unchecked
        // IllegalStateException; the writer is closed through try-with-resources.
        if (file.createNewFile() && file.setWritable(true)) {
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(vpnDeployParams.getFileContent());
            }
        } else {
            throw new IllegalStateException("Error writing to file: " + file.getPath());
        }
    }

    /**
     * MD5 yields 16 bytes, which lower-case base16 turns into a 32-character string.
     */
    private String getMd5Sum(VPNFileDeployParams vpnDeployParams) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The digest bytes are encoded as lowercase hex, and getBytes uses the platform charset,
        // as FileWriter does for the local file, so the checksum depends on that default.
        return BaseEncoding.base16().lowerCase().encode(md.digest(vpnDeployParams.getFileContent().getBytes()));
    }

    private List<VPNFileDeploymentContext<T>> getDeployingEntitiesContext(Class<T> entityClass) {
        List<T> entities = new ArrayList<>();
        // Every entity of the type is loaded, whatever its state, and filtered by state below.
        entities.addAll(configurationEntityRepository.getAllObjectsOfType(entityClass, REPOSITORY_PARAM));

        // toMap throws IllegalStateException if two DEPLOYING entities share a UUID; the same
        // holds for the DEPLOYED map below.
        Map<String, T> deployingEntitiesMap = OnDeploymentCliDelegate
                .getEntitiesWithState(entities, ObjectState.DEPLOYING).stream()
                .collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

        Map<String, T> deployedEntitiesMap = OnDeploymentCliDelegate.getEntitiesWithState(entities, ObjectState.DEPLOYED)
                .stream().collect(Collectors.toMap(IdEntity::getUuid, Function.identity()));

        // A union view, so a UUID present in both maps yields one context, not two.
        Sets.SetView<String> allUuids = Sets.union(deployingEntitiesMap.keySet(), deployedEntitiesMap.keySet());

        return allUuids.stream()
                .map(uuid -> mapToVPNFileDeploymentContext(deployingEntitiesMap.get(uuid), deployedEntitiesMap.get(uuid)))
                .collect(Collectors.toList());
    }

    private VPNFileDeploymentContext<T> mapToVPNFileDeploymentContext(T deployingEntity, T deployedEntity) {
        if (deployingEntity == null) { // Only deployed entity exists.
            // The same object fills both slots, so its node ID equals itself and
            // getDeployingAction reports EDIT. A deployed-only entity can therefore be picked as
            // the update context, rewritten, and have its path purged twice.
            return new VPNFileDeploymentContext<>(deployedEntity, deployedEntity);
        }
        return new VPNFileDeploymentContext<>(deployingEntity, deployedEntity);
    }
}
