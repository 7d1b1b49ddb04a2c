/*
 * Runs on every bootstrap, full or delta, because the delta flag is ignored. Computing the
 * dependency order among model classes and persisting it are both delegated to
 * ModelGraphRepository.storeModelClassDependencyOrder; this class only triggers the call and logs
 * afterwards.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.configdb.ModelGraphRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Identifies and stores the dependency order among model classes
 */
@BootstrapComponent(
        name = "ModelClassDependencyBootstrap",
        timeUnit = 2,
        description = "Identifying dependencies among resources"
)
@SuppressWarnings("unused")
public class ModelClassDependencyBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelClassDependencyBootstrap.class);

    @Autowired
    private ModelGraphRepository modelGraphRepository;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        modelGraphRepository.storeModelClassDependencyOrder();
        LOGGER.info("Created or updated model class dependency object");
    }
}
