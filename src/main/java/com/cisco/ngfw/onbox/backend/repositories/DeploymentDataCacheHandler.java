/*
 * Invalidates the cached DeploymentData whenever a non-null config entity is about to be created,
 * edited or deleted. DeploymentDataRepository then recomputes its summary instead of serving its
 * five-minute cached copy.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.LOWEST_PRECEDENCE - 10)
public class DeploymentDataCacheHandler  implements ConfigEntityDbActionListener {
    private final NGFWCache ngfwCache;

    @Autowired
    public DeploymentDataCacheHandler(NGFWCache ngfwCache) {
        this.ngfwCache = ngfwCache;
    }

    @Override
    public <T extends ConfigEntity> void beforeActionConfig(Class<T> entityClass, T entity, RepositoryParam param, DbEventParams dbParams) {
        // A null entity triggers nothing, and event types other than the three listed leave the
        // cache intact.
        Optional.ofNullable(entity)
                .ifPresent(e -> {
                        switch(dbParams.getDbEventType()) {
                            case CREATE:
                            case EDIT:
                            case DEL:
                                cleanDeploymentDataCache();
                                break;
                            default:
                        }

        });
    }

    private void cleanDeploymentDataCache() {
        // Must match the key DeploymentDataRepository uses for its cache entry.
        this.ngfwCache.removeKey("deployment-data");
    }
}
