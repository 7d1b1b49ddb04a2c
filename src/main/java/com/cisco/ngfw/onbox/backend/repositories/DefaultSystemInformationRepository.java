/*
 * Keeps one SystemInformation snapshot built from every injected SystemInformationProvider, keyed
 * by each provider's getKey(), and serves it only for the uuid "default". buildSystemInformation
 * fills a new object, copies the model fields from an FTDSystemInformation entry if one exists,
 * stamps a version and swaps the object into the atomic reference. getEntity with refresh false
 * reuses that snapshot unless it is missing or empty, or unless a provider without
 * @CacheableSystemInformation now yields no entity. Create requests are refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultSystemInformationRepository extends OperationalEntityRepository<SystemInformation>
        implements SystemInformationRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSystemInformationRepository.class
            .getCanonicalName());
    /**
     * Holds the latest built snapshot. It stays null until the first build, which is why the
     * cached path checks for null before reading the map.
     */
    private AtomicReference<SystemInformation> atomicReferenceSystemInformation = new AtomicReference<>();

    /**
     * With required=false and no matching beans, the field keeps this empty list, so every build
     * yields an empty map.
     */
    @Autowired(required = false)
    private List<SystemInformationProvider<? extends IdEntity>> objectInformationRepositoryList = Collections.emptyList();

    @Override
    public SystemInformation getEntity(String uuid, RepositoryParam<?> param) {
        // StringUtils.equals is null-safe, so a null uuid also ends up here and returns null
        // rather than throwing.
        if (!StringUtils.equals(uuid, "default")) {
            LOGGER.error("UUID must be default. Please pass the correct UUID");
            return null;
        }

        buildSystemInformation();
        return atomicReferenceSystemInformation.get();
    }

    @Override
    public SystemInformation getEntity(String uuid, RepositoryParam<?> param, boolean refresh) {
        if (!StringUtils.equals(uuid, "default")) {
            LOGGER.error("UUID must be default. Please pass the correct UUID");
            return null;
        }
        if (refresh) {
            return getEntity(uuid, param);
        } else if (null == atomicReferenceSystemInformation.get()
                || atomicReferenceSystemInformation.get().getSystemInformationMap().isEmpty()) {
            LOGGER.info("Refreshing SystemInformation");
            return getEntity(uuid, param);
        } else {
            // Each non-cacheable provider is queried live. For example, if the second such
            // provider now returns null, the whole snapshot is rebuilt. The live results are not
            // stored, so a returned snapshot still holds the values from the last build.
            for (SystemInformationProvider<? extends IdEntity> objectDataClass : objectInformationRepositoryList) {
                if (objectDataClass.getClass().isAnnotationPresent(CacheableSystemInformation.class)) {
                    continue;
                }
                if (!getObjectForClass(objectDataClass.providingType()).isPresent()) {
                    LOGGER.info("Refreshing SystemInformation");
                    return getEntity(uuid, param);
                }
            }
        }

        return atomicReferenceSystemInformation.get();
    }

    @Override
    public SystemInformation createEntity(@NotNull Class<SystemInformation> entityClass,
                                          @NotNull SystemInformation nwObject,
                                          @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError");
    }

    public void buildSystemInformation() {
        // The object is filled locally and published only at the end, so readers of the reference
        // see either the previous snapshot or the complete new one.
        SystemInformation systemInformation = new SystemInformation();
        if (objectInformationRepositoryList.isEmpty()) {
            LOGGER.info("No beans present implementing the interface "
                    + SystemInformationProvider.class.getSimpleName());
        } else {
            objectInformationRepositoryList.forEach(listener -> {
                // A provider that throws is logged and its key is left out, while the other
                // providers still contribute. If two providers share a key, only the later one's
                // entity remains.
                try {
                    systemInformation.getSystemInformationMap().put(listener.getKey(), listener.getEntityObject());
                } catch (Exception e) {
                    LOGGER.error(
                            "Failed to fulfill get object entity for the listener "
                                    + listener.getClass().getCanonicalName(), e
                    );
                }
            });
        }
        // the device's model, which callers read from the system information itself
        systemInformation.ofType(FTDSystemInformation.class).ifPresent(ftd -> {
            systemInformation.setModelNumber(ftd.getModelNumber());
            systemInformation.setModelId(ftd.getModelId());
        });
        systemInformation.setVersion(UUIDUtils.generateVersion());
        atomicReferenceSystemInformation.set(systemInformation);
    }

    @Override
    public <T extends IdEntity> Optional<T> getObjectForClass(Class<T> tClass) {
        for (SystemInformationProvider objectDataClass : objectInformationRepositoryList) {
            // Matching is by exact class equality, so a provider declaring a subtype or supertype
            // of tClass is not found. The first match wins, and its entity is fetched live rather
            // than read from the snapshot.
            if (objectDataClass.providingType().equals(tClass)) {
                // ofNullable turns a null entity into Optional.empty(), which the cached getEntity
                // path treats as a reason to rebuild.
                return Optional.ofNullable(objectDataClass.getEntityObject()).map(tClass::cast);
            }
        }
        LOGGER.error("No class found implementing the interface for the given type of object");
        return Optional.empty();
    }

}
