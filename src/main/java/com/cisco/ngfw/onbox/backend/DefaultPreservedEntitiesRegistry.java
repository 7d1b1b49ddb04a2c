/*
 * Keeps a set of entity classes to carry across an image upgrade and moves their stored instances
 * through one JSON file, whose path comes from the backupFiles.preservedEntitiesFile property.
 * register adds classes with either the default behavior or a custom one. exportEntities writes
 * every stored instance of each registered class into a single JSON array. importEntities first
 * clears all current instances of the registered classes, then recreates each array element
 * through the behavior matched by its type field, and finally deletes the file. Classes must be
 * registered before import, because an element whose type matches no registered class fails the
 * import.
 */
package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link PreservedEntitiesRegistry} which imports and exports all registered entities.
 *
 */
@Component
public class DefaultPreservedEntitiesRegistry implements PreservedEntitiesRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPreservedEntitiesRegistry.class);
    private static final String TYPE_FIELD_NAME = "type";

    private final ManagementEntityRepository managementEntityRepository;
    /**
     * The set is concurrent, and PreservedEntity equality depends only on the class, so it holds
     * at most one entry per entity class.
     */
    private final Set<PreservedEntity<?>> preservedEntities;
    private final Path exportFilePath;

    @Autowired
    public DefaultPreservedEntitiesRegistry(ManagementEntityRepository managementEntityRepository,
                                            @Value ("${backupFiles.preservedEntitiesFile}") String exportFilePath) {
        this.managementEntityRepository = managementEntityRepository;
        this.preservedEntities = ConcurrentHashMap.newKeySet();
        this.exportFilePath = Paths.get(exportFilePath);
    }

    @Override
    @SafeVarargs
    public final void register(Class<? extends ManagementEntity>... entitiesToPreserve) {
        // Wraps each class in a DefaultEntityPreserveBehavior that uses this registry's
        // repository. A class that is already registered stops the stream with an
        // IllegalStateException.
        Stream.of(entitiesToPreserve)
                .map(entityClass -> PreservedEntity.withDefaultBehavior(entityClass, managementEntityRepository))
                .forEach(this::addPreservedEntity);
    }

    @Override
    public <T extends ManagementEntity> PreservedEntitiesRegistry register(Class<T> entityClass,
                                                                           EntityPreserveBehavior<T> preserveBehavior) {
        addPreservedEntity(new PreservedEntity<>(entityClass, preserveBehavior));
        return this;
    }

    @Override
    public void exportEntities() {
        // Files.newBufferedWriter opens the file with default options, so an earlier export file
        // is overwritten. Closing the SequenceWriter in try-with-resources ends the JSON array.
        try (SequenceWriter writer = newBufferedJsonWriter()) {
            RepositoryParam<?> param = RepositoryParam.internal();
            // Iteration order of the concurrent key set is unspecified, so elements of different
            // classes may appear in any order in the file.
            for (PreservedEntity<?> preservedEntity : preservedEntities) {
                Collection<? extends ManagementEntity> entities = managementEntityRepository.getAllObjects(preservedEntity.entityClass(),
                                                                                                           param);
                // Every class appends to the same array. A registered class with no stored
                // instances contributes nothing, and the file then holds an empty array.
                writer.writeAll(entities);
            }
            LOGGER.info("Successfully exported preserved entities.");
        } catch (IOException e) {
            LOGGER.error("Failed to export entities to {} file.", exportFilePath);
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    @Override
    public void importEntities() {
        File exportFile = exportFilePath.toFile();
        // Checks for the file before deleting anything, so a missing file leaves existing entities
        // untouched.
        if (!exportFile.exists()) {
            LOGGER.error("File {} doesn't exist, please make sure you exported the file.", exportFile);
            throw new ApplicationException("GENERAL.unknownError");
        }
        // Runs before creation so that imported entities don't clash with existing ones. If
        // creation then fails, the deleted entities stay deleted.
        deleteClashingEntities();
        createEntitiesFromExportFile();
        // Reached only when creation succeeds, so a failed import keeps the file for another
        // attempt.
        deleteExportFile();
        LOGGER.info("Successfully imported preserved entities.");
    }

    private void createEntitiesFromExportFile() {
        try (InputStream inputStream = Files.newInputStream(exportFilePath) ){
            ObjectMapper mapper = newObjectMapper();
            JsonNode jsonNode = mapper.reader().readTree(inputStream);
            // For the array written by exportEntities, this iterates its elements in file order.
            // An empty array creates nothing.
            Iterator<JsonNode> entities = jsonNode.elements();
            while (entities.hasNext()) {
                JsonNode entityJson = entities.next();
                // JsonProcessingException thrown by treeToValue extends IOException, so mapping
                // errors reach the catch below.
                PreservedEntity<?> preservedEntity = preservedEntityFor(entityJson);
                preservedEntity.importEntity(entityJson, mapper);
            }
        } catch (IOException e) {
            // Parse or mapping errors are logged and rethrown; entities created before the
            // failure remain.
            LOGGER.error("Failed to import JSON into Neo4j.", e);
            throw new ApplicationException("GENERAL.unknownError", e);
        }
    }

    private void deleteExportFile() {
        try {
            // A failed delete only logs a warning and does not fail an import whose entities were
            // already created.
            Files.delete(exportFilePath);
        } catch (IOException e) {
            String message = String.format("Failed to delete %s", exportFilePath);
            LOGGER.warn(message, e);
        }
    }

    private void deleteClashingEntities() {
        for (PreservedEntity<?> preservedEntity : preservedEntities) {
            preservedEntity.deleteAllHandledEntities();
        }
    }

    private PreservedEntity<?> preservedEntityFor(JsonNode entityJson) {
        // Expects each element to carry a "type" field.
        String typeName = entityJson.get(TYPE_FIELD_NAME).asText();
        // Matches the lower-cased simple class name exactly. For example, a class named
        // NetworkObject matches the type text "networkobject" but not "NetworkObject". No match
        // throws ApplicationException and stops the import partway through.
        return preservedEntities.stream()
                .filter(preservedEntity -> preservedEntity.entityClass().getSimpleName().toLowerCase().equals(typeName))
                .findAny()
                .orElseThrow(() -> new ApplicationException("GENERAL.unknownError"));
    }

    private void addPreservedEntity(PreservedEntity<?> preservedEntity) {
        // Rejects a second registration of the same class, even when it comes with a different
        // behavior, because equality compares only the class.
        Preconditions.checkState(!preservedEntities.contains(preservedEntity));
        preservedEntities.add(preservedEntity);
    }

    private SequenceWriter newBufferedJsonWriter() throws IOException {
        BufferedWriter bufferedWriter = Files.newBufferedWriter(exportFilePath);
        // Writes values as elements of a single JSON array rather than as separate root values,
        // which is the shape createEntitiesFromExportFile reads back.
        SequenceWriter sequenceWriter = newObjectMapper().writer().writeValuesAsArray(bufferedWriter);
        return sequenceWriter;
    }

    private static ObjectMapper newObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Shared by export and import; indentation affects only the layout of the written file.
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        return mapper;
    }

}
