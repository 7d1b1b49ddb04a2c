/*
 * Turns on deploy-after-update for VDB update schedules imported from releases whose version
 * string begins with 6.2.0, 6.2.1 or 6.2.2; schedules from any other version pass through as they
 * were mapped.
 */
package com.cisco.ngfw.onbox.importer.upgrader;

import com.cisco.ngfw.onbox.backend.repositories.ImporterParam;
import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.VDBUpdateSchedule;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Component("VDBUpdateScheduleHandler")
public class VDBUpdateScheduleHandler extends JobExecutionHandler {

    @Override
    public <T extends Entity> T transformObject(Class<T> entityClass, T entity,
            String originalSwVersion, Map<String, UpgradeHandler> handlersMap,
            IdEntityImportContext context, ImporterParam param)
                    throws NGFWApplicationException {

        VDBUpdateSchedule vdbSchedule = (VDBUpdateSchedule) entity;
        // For example, a source version of 6.2.1 yields deployAfterUpdate true, while 6.2.3 keeps
        // whatever value the imported schedule carried.
        if (originalSwVersion.startsWith("6.2.2") ||
            originalSwVersion.startsWith("6.2.1") ||
            originalSwVersion.startsWith("6.2.0"))
         {
            vdbSchedule.setDeployAfterUpdate(true);
        }
        return (T) vdbSchedule;
    }

}
