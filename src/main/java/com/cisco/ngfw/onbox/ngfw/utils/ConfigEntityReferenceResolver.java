/*
 * One generic method returns a referenced entity typed as its input.
 */
package com.cisco.ngfw.onbox.ngfw.utils;

import com.cisco.ngfw.onbox.models.ConfigEntity;

public interface ConfigEntityReferenceResolver {

    <T extends ConfigEntity> T resolveReferencedEntity(T configEntity);
}
