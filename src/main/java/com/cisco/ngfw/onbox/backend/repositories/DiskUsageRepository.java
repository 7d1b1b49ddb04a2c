/*
 * Serves disk usage as a read-only operational entity. Each request for "default" looks up the
 * HPMDiskUsage bean, reads its usage map and copies the values into a new DiskUsage. Nothing is
 * cached, so every call reads fresh values, and creation is always rejected.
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

public class DiskUsageRepository extends OperationalEntityRepository<DiskUsage>{

    private static Logger LOGGER = LoggerFactory.getLogger(DiskUsageRepository.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public DiskUsage getEntity(String uuid, RepositoryParam<?> param) {

        //Only the default id is served, since there is a single bean for all diskusage data
        if (!"default".equals(uuid)) {
            return null;
        }

        DiskUsage hpmDiskUsageOutput = null;

        // Fetched from the application context on every call instead of being injected. Because
        // getDiskUsageBean is public, a subclass can override the lookup.
        HPMDiskUsage hpmDiskUsage = getDiskUsageBean();

        if (hpmDiskUsage == null){
            LOGGER.error("Cannot find bean for Disk Usage");
            // A missing bean and a read failure both surface as the same generic
            // GENERAL.unknownError, with the cause only in the log.
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        hpmDiskUsageOutput = new DiskUsage();

        Map<String, Long> diskUsageData = null;

        try {
            diskUsageData = hpmDiskUsage.readDiskUsage();
        }
        catch (IOException e) {
            LOGGER.error("Error occurred while trying to read disk usage {}", e.getMessage());
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }

        // The map's "available" entry becomes free. Example: total 120, used 11 and available 109
        // give a DiskUsage with total 120, used 11 and free 109.
        hpmDiskUsageOutput.setTotal(diskUsageData.get("total"));
        hpmDiskUsageOutput.setUsed(diskUsageData.get("used"));
        hpmDiskUsageOutput.setFree(diskUsageData.get("available"));

        return hpmDiskUsageOutput;
    }

    @Override
    public DiskUsage createEntity(@NotNull Class<DiskUsage> entityClass, @NotNull DiskUsage nwObject, @NotNull RepositoryParam param) {
        // Creation is never supported for this entity, whatever object is passed.
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    public HPMDiskUsage getDiskUsageBean(){
        return applicationContext.getBean(HPMDiskUsage.class);
    }
}
