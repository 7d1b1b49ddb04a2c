/*
 * Contract for looking up the service delegate that handles a given entity class.
 */
package com.cisco.ngfw.onbox.backend.services.factories;

import com.cisco.ngfw.onbox.backend.services.EntityServiceDelegate;
import com.cisco.ngfw.onbox.models.IdEntity;

public interface EntityServiceDelegateFactory {
    public <T extends IdEntity> EntityServiceDelegate<T> getDelegate(Class<T> entityClass);
}
