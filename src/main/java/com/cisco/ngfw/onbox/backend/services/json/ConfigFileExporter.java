/*
 * Builds the encrypted configuration export file from the deployed configuration, reusing an
 * existing file only when this instance wrote it with the same masked setting. export throws when
 * the deployment info reports forced deployment; otherwise it returns the file on disk or writes a
 * new one with a fresh key. A new file holds the header block, then each deployed container
 * followed by its contained objects, then the other deployed config entities that are not system
 * defined. All entities are fetched in pages of 300. System-defined status is read by reflection
 * from one of two getter names.
 */
package com.cisco.ngfw.onbox.backend.services.json;

import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ExportConfigFileService;
import com.cisco.ngfw.onbox.backend.services.Exporter;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.NonUserData;
import com.cisco.ngfw.onbox.models.NotDeployable;
import com.cisco.ngfw.onbox.rest.services.converters.RESTSimpleModule;
import com.cisco.ngfw.onbox.rest.services.converters.UnmaskedRESTSimpleModule;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigFileExporter extends BaseExporter implements Exporter<File> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigFileExporter.class);

    private static final String FILE_FORMAT = "%s/%s";
    private static final String WRITE_CONFIGS_ERROR_MSG = "Error while writing configs to the file, because: %s";
    /**
     * Tried in order; the second name is used only when calling the first fails.
     */
    private static final String[] SYSTEM_DEFINED_METHOD_NAMES = {"getIsSystemDefined", "getSystemDefined"};
    /**
     * Passed to the container query as types to leave out; CONFIG_IGNORED_CLASSES adds the
     * container and contained types so the remaining-configs pass leaves them out too.
     */
    private static final Set<Class> CONTAINER_IGNORED_CLASSES = Sets.newHashSet(NotDeployable.class,
                                                                                NonUserData.class);
    private static final Set<Class> CONFIG_IGNORED_CLASSES = Sets.newHashSet(NotDeployable.class, NonUserData.class,
                                                                             ContainerObject.class,
                                                                             ContainedObject.class);

    @Autowired
    private DeploymentRepository deploymentRepository;

    @Autowired
    private ExportConfigFileService exportConfigFileService;

    @Autowired
    private ContainerEntityRepository containerEntityRepository;

    /**
     * The masked value of the export file this exporter last began writing; null until one is
     * written, so a file left from before a restart is made again.
     */
    private Boolean exportedMasked;

    // Serialization modifications
    @Override
    protected void configureObjectMapper(ObjectMapper objectMapper, boolean masked) {
        // NON_EMPTY leaves out nulls as well as empty strings, collections, arrays and maps, so
        // such fields never appear in the export.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

        // The masked mapper gets RESTSimpleModule and the unmasked mapper gets
        // UnmaskedRESTSimpleModule.
        if (masked) {
            objectMapper.registerModule(new RESTSimpleModule());
        } else {
            objectMapper.registerModule(new UnmaskedRESTSimpleModule());
        }
    }

    @Override
    public File export(boolean masked) {
        // Runs before any directory or file work, so a refused export touches nothing on disk.
        firstDeploymentOccurredCheck();
        exportConfigFileService.createDirIfNotExists();
        // While exportedMasked is null, equals is false: a masked=true request with nothing
        // written yet gives an empty Optional and therefore a new file.
        Optional<File> file = exportConfigFileService.getFileIfExists()
                                                     .filter(f -> Boolean.valueOf(masked).equals(exportedMasked));

        // An existing file is returned as it is only when it was written with the masked value
        // requested now; otherwise a new file is made.
        return file.orElseGet(() -> generateExportConfigFile(masked));
    }

    private void firstDeploymentOccurredCheck() {
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // Throws VAL.failedToExportConfig when the flag is set; otherwise returns with no effect.
        if (deploymentInfo.getForceDeployment()) {
            throw new ApplicationException("VAL.failedToExportConfig");
        }
    }

    private File generateExportConfigFile(boolean masked) {
        LOGGER.info("Going to generate a config file.");
        // A new key is made for every generated file, and the header and every block in that file
        // are encrypted with it.
        Key encryptionKey = exportConfigFileService.generateEncryptionFileKey();
        String exportConfigFileDir = exportConfigFileService.getExportConfigFileDir();
        String exportConfigFileName = exportConfigFileService.getExportConfigFileName();
        // Joins directory and name with a slash, e.g. "a" and "b" give "a/b".
        String fileName = String.format(FILE_FORMAT, exportConfigFileDir, exportConfigFileName);
        // The same parameter is passed to every repository query in this export.
        RepositoryParam param = new RepositoryParam().numRefLevels(1);

        File file = new File(fileName);

        final long limit = 300L;
        long skip = 0L;

        // FileWriter truncates any existing file at this path; try-with-resources closes, and so
        // flushes, the writer even when writing throws.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
            exportedMasked = masked;
            // Write headers
            bufferedWriter.append(createHeaders(masked, encryptionKey)).append(BLANK);
            // Write configs
            writeConfigEntities(bufferedWriter, masked, limit, skip, encryptionKey, param);
        } catch (IOException e) {
            LOGGER.error(String.format(WRITE_CONFIGS_ERROR_MSG, e));
            // ApplicationException thrown by exportViaWriter is unchecked, so it is not caught
            // here and passes through unchanged.
            throw new ApplicationException("GENERAL.unknownError", e);
        }

        return file;
    }

    private void writeConfigEntities(BufferedWriter bufferedWriter, boolean masked, long limit, long skip, Key key,
                                     RepositoryParam param) {
        long count;

        // Stops at the first page shorter than limit: 650 containers arrive as 300, 300 and 50,
        // while exactly 600 needs a third, empty query to stop.
        do {
            List<? extends ContainerObject> containerObjects =
                    deploymentRepository.getAllDeployedContainersOrderedByType(CONTAINER_IGNORED_CLASSES, skip, limit,
                                                                               param);
            writeContainerContainedEntities(containerObjects, masked, bufferedWriter, key, param);
            LOGGER.info("Finished a batch write of contained entities.");
            // skip grows by the rows actually returned, so the next query starts right after this
            // page.
            skip += containerObjects.size();
            count = containerObjects.size();
        } while (count == limit);
        // Runs once after all containers, giving the file order header, each container followed by
        // its contents, then the remaining configs.
        writeRemainingConfigs(bufferedWriter, masked, key, param);
        LOGGER.info("Finished a batch write of remaining config entities.");
    }

    private <S extends ConfigEntity & ContainerObject> void writeContainerContainedEntities(List<? extends
            ContainerObject> containerEntities, Boolean masked, BufferedWriter writer, Key key,
                                                                                            RepositoryParam param) {
        // Each container is written as its own one-entity block just before its contents, keeping
        // a container and its contained objects adjacent in the file.
        containerEntities.forEach(containerEntity -> {
            // Paging of contained objects restarts at zero for each container.
            final long limit = 300L;
            long skip = 0L;
            exportViaWriter(Collections.singletonList((IdEntity) containerEntity), writer, masked, key);
            long count;
            do {
                // The cast to S only satisfies the repository's generic signature; being
                // unchecked, it does not verify the container's runtime type.
                @SuppressWarnings("unchecked")
                List<? extends IdEntity> currentlyContained =
                        containerEntityRepository.getContainedObjects((S) containerEntity, skip,
                                                                      limit, param);
                // Each page becomes one encrypted block, so a container with no contents is still
                // followed by one block for the empty page.
                exportViaWriter(currentlyContained, writer, masked, key);
                skip += currentlyContained.size();
                count = currentlyContained.size();
            } while (count == limit);
        });
    }

    private void writeRemainingConfigs(BufferedWriter writer, Boolean masked, Key key, RepositoryParam param) {
        final long limit = 300L;
        long skip = 0L;
        long count;
        do {
            Collection<? extends IdEntity> configEntitiesWithOutContainerObject =
                    deploymentRepository.getAllDeployedConfigEntitiesOrderedByType(CONFIG_IGNORED_CLASSES, skip,
                                                                                   limit,
                                                                                   param);

            // skip and count use the unfiltered page size, so dropping system-defined entities
            // neither shifts the repository offset nor ends paging early; a full page of 300 that
            // is entirely system defined still leads to another query.
            Collection<IdEntity> filteredConfigEntities =
                    getFilteredConfigs(configEntitiesWithOutContainerObject);
            skip = skip + configEntitiesWithOutContainerObject.size();
            count = configEntitiesWithOutContainerObject.size();
            exportViaWriter(filteredConfigEntities, writer, masked, key);
        } while (count == limit);
    }

    /**
     * Keeps entities in page order, dropping system-defined ones and any entity equal to one
     * already kept from this same page.
     */
    private Collection<IdEntity> getFilteredConfigs(Collection<? extends IdEntity> entities) {
        Collection<IdEntity> filteredConfigs = new ArrayList<>();

        entities.forEach(e -> excludeSystemDefinedEntities(filteredConfigs, e));

        return filteredConfigs;
    }

    /**
     * When neither getter can be found, accessed or invoked, the entity is kept, so types without
     * a system-defined flag are exported.
     */
    private void excludeSystemDefinedEntities(Collection<IdEntity> filteredEntities, IdEntity entity) {
        try {
            filterEntities(filteredEntities, entity);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            addNotSystemDefinedEntity(filteredEntities, entity);
        }
    }

    private void filterEntities(Collection<IdEntity> filteredEntities, IdEntity entity)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        boolean isSystemDefined = isSystemDefinedEntity(entity);
        addEntityIfNotSystemDefined(filteredEntities, entity, isSystemDefined);
    }

    /**
     * Any failure on getIsSystemDefined, not only a missing method, falls back to
     * getSystemDefined; a failure there propagates to excludeSystemDefinedEntities.
     */
    private boolean isSystemDefinedEntity(IdEntity entity) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        boolean isSystemDefined;
        try {
            isSystemDefined = getSystemDefined(entity, SYSTEM_DEFINED_METHOD_NAMES[0]);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            isSystemDefined = getSystemDefined(entity, SYSTEM_DEFINED_METHOD_NAMES[1]);
        }

        return isSystemDefined;
    }

    private boolean getSystemDefined(IdEntity entity, String methodName)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // getMethod finds only public no-argument methods, inherited ones included.
        Method method = entity.getClass().getMethod(methodName);
        method.setAccessible(true);

        // The Boolean result is unboxed into the primitive return value.
        return (Boolean) method.invoke(entity);
    }

    private void addEntityIfNotSystemDefined(Collection<IdEntity> filteredEntities, IdEntity entity,
                                             boolean isSystemDefined) {
        if (!isSystemDefined) {
            addNotSystemDefinedEntity(filteredEntities, entity);
        }
    }

    private void addNotSystemDefinedEntity(Collection<IdEntity> filteredEntities, IdEntity entity) {
        // contains relies on the entity's equals, so that equality decides what counts as a
        // repeat; pages of at most 300 bound the linear scan.
        if (!filteredEntities.contains(entity)) {
            filteredEntities.add(entity);
        }
    }
}
