package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.hpm.DiskUsage;

import java.util.Map;

/**
 * Returns fixed figures in place of reading the HPM bean, for runs where that bean is absent.
 */
public class DiskUsageRepositoryMockData extends DiskUsageRepository{

    @Override
    public DiskUsage getEntity(String uuid, RepositoryParam<?> param) {

        //Only the default id is served, since there is a single bean for all diskusage data
        if (!"default".equals(uuid)) {
            return null;
        }

        DiskUsage hpmDiskUsageOutput = new DiskUsage();

        Map<String, Long> diskUsageData = null;


        // The fixed values are consistent with each other: 11 used plus 109 free gives the total
        // of 120.
        hpmDiskUsageOutput.setTotal((long)120);
        hpmDiskUsageOutput.setUsed((long)11);
        hpmDiskUsageOutput.setFree((long)109);

        return hpmDiskUsageOutput;
    }
}
