/*
 * Resolves the title of any identified entity to an empty string, whatever its fields hold.
 */
package com.cisco.ngfw.onbox.resolvers;

import com.cisco.ngfw.onbox.models.IdEntity;

public class IdEntityTitleResolver implements EntityTitleResolver<IdEntity> {
    @Override
    public String getEntityTitle(IdEntity object) {
        return "";
    }
}
