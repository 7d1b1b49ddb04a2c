/*
 * Records in the shared cache when a ConfigEntity was last written. For create, edit and delete
 * events with a non-null entity, it stores the current wall-clock milliseconds under
 * lastConfigEntityWriteTimestamp, replacing any earlier value. Other event types and null entities
 * leave the cache untouched. The Order value sorts it just ahead of lowest-precedence listeners.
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

/**
 * Component to listen to database events for {@link ConfigEntity} instances.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 10)
public class ConfigIssueCacheHandler implements ConfigEntityDbActionListener {

    private final NGFWCache ngfwCache;

    @Autowired
    public ConfigIssueCacheHandler(NGFWCache ngfwCache) {
        this.ngfwCache = ngfwCache;
    }

    @Override
    public <T extends ConfigEntity> void beforeActionConfig(final Class<T> entityClass,
                                               final T entity, final RepositoryParam param,
                                               final DbEventParams dbParams) {
        Optional.ofNullable(entity).ifPresent(e -> {
            // Only the fact of a write matters, so create, edit and delete share one branch, and
            // event types not listed fall through the switch and do nothing.
            switch (dbParams.getDbEventType()) {
                case CREATE:
                case EDIT:
                case DEL:
                    // The value put here is just a timestamp of when a ConfigEntity update has been done
                    ngfwCache.setKey("lastConfigEntityWriteTimestamp", System.currentTimeMillis());
                    break;
            }
        });
    }
}
