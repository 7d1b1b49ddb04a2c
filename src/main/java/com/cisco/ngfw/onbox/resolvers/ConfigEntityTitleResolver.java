/*
 * Resolves a config entity's display title by returning its name unchanged, with no null check or
 * formatting.
 */
package com.cisco.ngfw.onbox.resolvers;

import com.cisco.ngfw.onbox.models.ConfigEntity;

public class ConfigEntityTitleResolver implements EntityTitleResolver<ConfigEntity> {
    @Override
    public String getEntityTitle(ConfigEntity object) {
        return object.getName();
    }
}
