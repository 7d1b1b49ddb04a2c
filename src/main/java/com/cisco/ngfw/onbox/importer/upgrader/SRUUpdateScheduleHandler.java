/*
 * Adjusts imported SRU update schedules: exports from 6.2.0, 6.2.1 or 6.2.2 are switched to deploy
 * after each update, and other versions are returned as received.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.SRUUpdateSchedule;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("SRUUpdateScheduleHandler")
public class SRUUpdateScheduleHandler extends JobExecutionHandler
{
    @Override
    public <T extends Entity> T transformObject(final Class<T> entityClass, final T entity,
            final String originalSwVersion, final Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, final ImporterParam param) throws NGFWApplicationException
    {
        final SRUUpdateSchedule sruSchedule = (SRUUpdateSchedule) entity;

        // This is a prefix match, so build suffixes such as "6.2.2-1" still qualify. Exports from
        // 6.2.3 and later keep their exported deployAfterUpdate value.
        if (originalSwVersion.startsWith("6.2.2")
                || originalSwVersion.startsWith("6.2.1")
                || originalSwVersion.startsWith("6.2.0")) {
            sruSchedule.setDeployAfterUpdate(true);
        }
        // The same instance is returned, cast back to the caller's type without a check.
        return (T) sruSchedule;
    }
}
