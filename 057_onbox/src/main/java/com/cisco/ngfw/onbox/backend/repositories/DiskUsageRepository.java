/*
 * Serves the device's disk usage as a read-only operational entity, reading total, used and
 * available byte counts from an HPMDiskUsage bean fetched from the Spring context on each request.
 * Only the id "default" is recognised, and creation always ends in a generic application error.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.hpm.DiskUsage;
import com.cisco.smx.eventing.event.hpmevent.HPMDiskUsage;

import java.io.IOException;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class DiskUsageRepository extends OperationalEntityRepository<DiskUsage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiskUsageRepository.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public DiskUsage getEntity(String uuid, RepositoryParam<?> param) {
        // Any other id, null included, returns null; equals is called on the literal, so a null id
        // cannot throw here.
        if (!"default".equals(uuid)) {
            return null;
        }

        HPMDiskUsage hpmDiskUsage = getDiskUsageBean();
        if (hpmDiskUsage == null) {
            LOGGER.error("Cannot find bean for Disk Usage");
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }

        DiskUsage diskUsage = new DiskUsage();
        Map<String, Long> diskUsageData = null;
        try {
            // An IOException becomes a generic ApplicationException; the cause's message is only
            // logged, not passed to the client.
            diskUsageData = hpmDiskUsage.readDiskUsage();
        } catch (IOException e) {
            LOGGER.error("Error occurred while trying to read disk usage {}", e.getMessage());
            throw new ApplicationException("GENERAL.unknownError", new String[]{});
        }

        diskUsage.setTotal(diskUsageData.get("total"));
        diskUsage.setUsed(diskUsageData.get("used"));
        // The "available" figure is stored as free; a key absent from the map is passed on as
        // null.
        diskUsage.setFree(diskUsageData.get("available"));

        return diskUsage;
    }

    @Override
    public DiskUsage createEntity(@NotNull Class<DiskUsage> entityClass, @NotNull DiskUsage nwObject, @NotNull
            RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    /**
     * The bean is looked up on every call rather than injected once, so it is resolved at request
     * time.
     */
    public HPMDiskUsage getDiskUsageBean() {
        return applicationContext.getBean(HPMDiskUsage.class);
    }
}
