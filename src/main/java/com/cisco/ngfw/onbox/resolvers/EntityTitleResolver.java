/*
 * Contract that maps an identified entity of one type to a display title string.
 */
package com.cisco.ngfw.onbox.resolvers;

import com.cisco.ngfw.onbox.models.IdEntity;

public interface EntityTitleResolver<T extends IdEntity> {
    String getEntityTitle(T object);
}
