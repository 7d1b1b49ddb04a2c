/*
 * Removes a configuration import job status along with its config file. delete fetches the status
 * by UUID and deletes the disk file it names when that name is non-empty. Only then does it invoke
 * the entity-deletion callable, returning whatever the callable returns.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigImportExportFileInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportJobStatus;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ConfigImportJobStatusServiceDelegate implements EntityServiceDelegate<ConfigImportJobStatus> {
    private final ManagementEntityRepository managementEntityRepository;
    private final ConfigImportExportFileInfoRepository configImportExportFileInfoRepository;

    public ConfigImportJobStatusServiceDelegate(
            final ManagementEntityRepository managementEntityRepository,
            final ConfigImportExportFileInfoRepository configImportExportFileInfoRepository) {
        this.managementEntityRepository = managementEntityRepository;
        this.configImportExportFileInfoRepository = configImportExportFileInfoRepository;
    }

    @Override
    public ConfigImportJobStatus delete(@NotNull final Class<ConfigImportJobStatus> entityClass,
                                        @NotNull final String uuid,
                                        @NotNull final ServiceParam serviceParam,
                                        final NgfwCallable<ConfigImportJobStatus> entityService)
            throws NGFWApplicationException {
        ConfigImportJobStatus jobStatus = managementEntityRepository.getObjectByUuid(
                ConfigImportJobStatus.class, uuid, serviceParam);
        // A missing status yields a null file name, so only the callable runs.
        String diskFileName = (jobStatus == null) ? null : jobStatus.getDiskFileName();
        // Delete the config file on disk, then the entity itself
        if (!StringUtils.isEmpty(diskFileName)) {
            configImportExportFileInfoRepository.deleteConfigFile(diskFileName);
        }
        return entityService.call();
    }
}
