/*
 * Abstract: every container handler subclass must answer both methods.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.models.Entity;

/**
 * Upgrade handler of a container entity: names the class of the entities it contains and the JSON
 * field that holds them.
 */
public abstract class ContainerEntityHandler<T extends Entity> extends ConfigEntityHandler {

    /**
     * Class token of the contained entities, so they can be read back with their type.
     */
    public abstract Class<T> getContainedClass();

    public abstract String getContainedObjectsFieldName();
}
