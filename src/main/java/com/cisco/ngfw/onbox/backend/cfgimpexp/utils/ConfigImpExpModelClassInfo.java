/*
 * Answers questions about model classes for config import and export. When the class loads, a
 * static block uses Reflections to map each ContainerObject implementation to the type argument it
 * gives ContainerObject, then builds the reverse map from contained class to its containers.
 * Instance methods ask the injected ImpexpModelClassProvider which classes to export or process on
 * import: config entities unless excluded, management entities only if included. The class also
 * builds the ObjectMapper for entity JSON, and a wrapper that flattens an entity into that JSON.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.backend.cfgimpexp.common.ImpexpModelClassProvider;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.utils.ReflectionsProvider;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * Singleton bean that gives out model class information that might be useful for
 * the config import/export process.
 */
@Component
public class ConfigImpExpModelClassInfo {

    /**
     * Both maps are filled once during class initialization and only read afterwards.
     */
    private static final Map<Class<?>, Class<?>> CONTAINER_TO_CONTAINED_CLASS_MAP;
    private static final Map<Class<?>, List<Class<?>>> CONTAINED_TO_CONTAINER_CLASS_MAP;

    static {
        CONTAINER_TO_CONTAINED_CLASS_MAP = new HashMap<>();
        Reflections reflections = ReflectionsProvider.getModelsReflections();
        // Only interfaces a class declares directly are inspected, so a container that gets
        // ContainerObject only through a superclass or another interface finds no match. The
        // IllegalStateException then fails class initialization.
        Set<Class<? extends ContainerObject>> containerClasses = reflections.getSubTypesOf(ContainerObject.class);
        for (Class<? extends ContainerObject> clz : containerClasses) {
            Class<?> containedClz = null;
            Type[] intfTypes = clz.getGenericInterfaces();
            for (Type intfType : intfTypes) {
                if (intfType instanceof ParameterizedType) {
                    ParameterizedType pType = (ParameterizedType)intfType;
                    if (ContainerObject.class.equals(pType.getRawType())) {
                        // For a class declared as implementing ContainerObject of some contained
                        // type, that type argument becomes the map value; the cast requires it to
                        // be a plain class.
                        containedClz = (Class<?>)pType.getActualTypeArguments()[0];
                        break;
                    }
                }
            }
            if (containedClz == null) {
                throw new IllegalStateException("No ContainedObject type is found for ContainerObject class " + clz.getName());
            }
            CONTAINER_TO_CONTAINED_CLASS_MAP.put(clz, containedClz);
        }

        // Builds the reverse view. When two container classes declare the same contained class,
        // both appear in its list.
        CONTAINED_TO_CONTAINER_CLASS_MAP = new HashMap<>(CONTAINER_TO_CONTAINED_CLASS_MAP.size());
        for (Map.Entry<Class<?>, Class<?>> entry : CONTAINER_TO_CONTAINED_CLASS_MAP.entrySet()) {
            List<Class<?>> containerList = CONTAINED_TO_CONTAINER_CLASS_MAP.getOrDefault(entry.getValue(), new ArrayList<>(1));
            containerList.add(entry.getKey());
            CONTAINED_TO_CONTAINER_CLASS_MAP.put(entry.getValue(), containerList);
        }
    }

    @Autowired
    protected ImpexpModelClassProvider impexpModelClassProvider;

    public ConfigImpExpModelClassInfo() {
    }

    /**
     * Each call builds a new mapper. Turning off auto-close leaves the caller's output stream open
     * after writing. NON_EMPTY drops null and empty values, and the provider applies its changes
     * last.
     */
    public ObjectMapper getJsonObjectMapper() {
        JsonFactory jsonFactory = new JsonFactory();
        jsonFactory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        ObjectMapper objectMapper = new ObjectMapper(jsonFactory);
        objectMapper.configure(SerializationFeature.FAIL_ON_UNWRAPPED_TYPE_IDENTIFIERS, false);
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        impexpModelClassProvider.updateObjectMapper(objectMapper);  // make import/exporter specific changes
        return objectMapper;
    }

    /**
     * The wrapper's unwrapped field makes the entity's properties appear at the top level of the
     * JSON instead of under an idEntity key.
     */
    public static String convertToJsonStr(IdEntity idEntity, ObjectMapper objectMapper) throws JsonProcessingException {
        SimpleIdEntityWrapper wrapper = new SimpleIdEntityWrapper(idEntity);
        return objectMapper.writer().writeValueAsString(wrapper);
    }

    /**
     * Returns a new list, so callers may change it without affecting the provider.
     */
    public List<Class> getExcludeConfigEntityClasses() {
         return new ArrayList<>(impexpModelClassProvider.getAllExcludeConfigEntityClasses());
    }

    public List<Class> getIncludeManagementEntityClasses() {
        return new ArrayList<>(impexpModelClassProvider.getAllIncludeManagementEntityClasses());
    }

    /**
     * A management class is exported only if included, and a config class unless excluded. A class
     * that is neither, or an excluded config class, gives false.
     */
    public boolean shouldExportModelClass(Class modelClass) {
        if (modelClass == null) {
            return false;
        }

        // ManagementEntity will only be included if it is in the include list of the ImpexpModelClassProvider bean
        if (ManagementEntity.class.isAssignableFrom(modelClass) && impexpModelClassProvider.getAllIncludeManagementEntityClasses().contains(modelClass)) {
            return true;
        }

        // ConfigEntity will only be excluded if it is in the exclusion list of the same ImpexpModelClassProvider bean
        if (ConfigEntity.class.isAssignableFrom(modelClass) && !impexpModelClassProvider.getAllExcludeConfigEntityClasses().contains(modelClass)) {
            return true;
        }

        return false;
    }

    /**
     * A class that is neither a config nor a management entity is never processed.
     */
    public boolean shouldProcessImportedIdEntity(Class<? extends IdEntity> modelClass) {
        if (ConfigEntity.class.isAssignableFrom(modelClass)) {
            return shouldProcessImportedConfigEntity((Class<? extends ConfigEntity>)modelClass);
        } else if (ManagementEntity.class.isAssignableFrom(modelClass)) {
            return shouldProcessImportedManagementEntity((Class<? extends ManagementEntity>)modelClass);
        }
        return false;
    }

    public boolean shouldProcessImportedConfigEntity(Class<? extends ConfigEntity> modelClass) {
        // For now, all imported ConfigEntity (except the excluded ones) will be processed
        return !impexpModelClassProvider.getAllExcludeConfigEntityClasses().contains(modelClass);
    }

    public boolean shouldProcessImportedManagementEntity(Class<? extends ManagementEntity> modelClass) {
        // For now, only imported ManagementEntity subclasses that are in the include list will be processed
        return impexpModelClassProvider.getAllIncludeManagementEntityClasses().contains(modelClass);
    }

    /**
     * Decides by the runtime class of the instance, not its declared type.
     */
    public boolean shouldProcessImportedConfigEntity(ConfigEntity configEntity) {
        return shouldProcessImportedConfigEntity(configEntity.getClass());
    }

    public boolean shouldProcessImportedManagementEntity(ManagementEntity configEntity) {
        return shouldProcessImportedManagementEntity(configEntity.getClass());
    }

    public static List<Class> getAllContainerObjectClasses() {
        return new ArrayList<>(CONTAINER_TO_CONTAINED_CLASS_MAP.keySet());
    }

    public static List<Class> getAllContainedObjectClasses() {
        return new ArrayList<>(CONTAINED_TO_CONTAINER_CLASS_MAP.keySet());
    }

    /**
     * Returns null for a class that is not a registered container.
     */
    public static Class<? extends ContainedObject> getContainedObjectClass(Class<? extends ContainerObject> containerObjectClass) {
        return (Class<? extends ContainedObject>)CONTAINER_TO_CONTAINED_CLASS_MAP.get(containerObjectClass);
    }

    /**
     * Returns null for a class that no container declares as its contained type.
     */
    public static List<Class<? extends ContainerObject>> getContainerObjectClasses(Class<? extends ContainedObject> containedObjectClass) {
        // There can be more than one container class depending on how the model classes are defined.
        return (List<Class<? extends ContainerObject>>) (List) CONTAINED_TO_CONTAINER_CLASS_MAP.get(containedObjectClass);
    }

    /**
     * Keeps the order of the input list.
     */
    public static List<String> getModelClassSimpleNames(List<Class> modelClasses) {
        List<String> simpleNames = new ArrayList<>(modelClasses.size());
        for (Class c : modelClasses) {
            simpleNames.add(c.getSimpleName());
        }
        return simpleNames;
    }

    // Wrapper object that unwraps the IdEntity when serialized
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SimpleIdEntityWrapper {
        @JsonUnwrapped
        private IdEntity idEntity;

        public SimpleIdEntityWrapper(IdEntity idEntity) {
            this.idEntity = idEntity;
        }

        public IdEntity getIdEntity() {
            return idEntity;
        }

        public void setIdEntity(IdEntity idEntity) {
            this.idEntity = idEntity;
        }
    }
}
