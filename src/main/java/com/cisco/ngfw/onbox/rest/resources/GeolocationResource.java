/*
 * Configuration-entity resource whose only change from ConfigEntityResource is that
 * getNumberOfRefLevels returns the constant 1.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class GeolocationResource<T extends ConfigEntity> extends ConfigEntityResource<T> {
    protected static final int REFERENCE_LEVELS = 1;

    protected int getNumberOfRefLevels() {
        return REFERENCE_LEVELS;
    }
}
