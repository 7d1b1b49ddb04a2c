/*
 * Finds the container of a contained entity for subclasses that build its CLI. The UUID in the
 * "containerUuid" custom parameter is used only when it resolves to a container of the requested
 * class. Otherwise the container repository is asked, using the contained entity's own class and
 * UUID.
 */
package com.cisco.ngfw.onbox.cli.deployment;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ContainerEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.Objects;

/**
 * CliGenerator for {@link ContainedObject}.
 *
 * @param <T>
 *            ContainedObject type
 * @param <C>
 *            Container type
 */
public abstract class ContainedEntityCliGenerator<T extends ConfigEntity & ContainedObject, C extends ConfigEntity & ContainerObject<T>>
        extends ConfigEntityCliGenerator<T> {

    private final ContainerEntityRepository containerEntityRepository;

    private final ConfigurationEntityRepository configurationEntityRepository;

    protected ContainedEntityCliGenerator(ContainerEntityRepository containerEntityRepository,
            ConfigurationEntityRepository configurationEntityRepository) {
        this.containerEntityRepository = containerEntityRepository;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    protected String getContainerUuid(T containedEntity, Class<C> containerClass, RepositoryParam<?> param) {
        // The stored value is cast to String, so a value of another type under this key throws
        // ClassCastException.
        String containerUuid = (String) param.getCustomParam("containerUuid");
        if (Objects.nonNull(containerUuid)) {
            C container = configurationEntityRepository.getObjectByUuid(containerClass, containerUuid, param);
            if (Objects.nonNull(container)) {
                return containerUuid;
            }
        }

        // The runtime class is used, so the lookup is keyed on the concrete subclass of the
        // entity; a parameter UUID with no matching container also ends up here.
        Class<T> containedEntityClass = (Class<T>) containedEntity.getClass();
        return containerEntityRepository.getContainerObjectUuid(containedEntityClass, containedEntity.getUuid(),
                param);
    }
}
