/*
 * Exposes config entities through the read-only config resource base, overriding the number of
 * reference levels to zero.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ContinentResource<T extends ConfigEntity> extends ConfigEntityReadOnlyResource<T> {
    protected static final int REFERENCE_LEVELS = 0;
    protected int getNumberOfRefLevels() {
        return REFERENCE_LEVELS;
    }
}
