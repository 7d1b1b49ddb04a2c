/*
 * Uses the base lookup unchanged, supplying only the conventional name, so an entity X maps to
 * com.cisco.ngfw.onbox.backend.repositories.XRepository. There is no default repository, so a
 * missing class or bean ends in ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories.factories;

import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import org.springframework.stereotype.Component;

/**
 * Factory for Operational Entities.
 */
@Component("OperationalEntityFactory")
public class OperationalEntityFactory extends AbstractEntityFactory<OperationalEntityRepository<OperationalEntity>> {


    private final String OP_ENTITY_SERVICE_PACKAGE = "com.cisco.ngfw.onbox.backend.repositories";

    @Override
    protected String getAbsolutePathForRepository(final String entityClassName) {
        String absolutePath = String.format("%s.%sRepository", OP_ENTITY_SERVICE_PACKAGE, entityClassName);
        return absolutePath;
    }
}
