/*
 * Adjusts config-export schedule entities around the generic entity service. On create it encrypts
 * the requested encryption key or drops it. On delete it removes the exported file recorded in the
 * linked job status. Each method does its own step first, then invokes the passed callable and
 * returns whatever that call returns unchanged.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.ConfigImportExportFileInfoRepository;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigExportJobStatus;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigExport;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Delegate for ScheduleConfigExport scheduling.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ScheduleConfigExportServiceDelegate implements EntityServiceDelegate<ScheduleConfigExport> {
    private JobHistoryEntityService jobHistoryEntityService;
    private ConfigImportExportFileInfoRepository configImportExportFileInfoRepository;

    @Autowired
    public ScheduleConfigExportServiceDelegate(JobHistoryEntityService jobHistoryEntityService, ConfigImportExportFileInfoRepository
        configImportExportFileInfoRepository) {
        this.jobHistoryEntityService = jobHistoryEntityService;
        this.configImportExportFileInfoRepository = configImportExportFileInfoRepository;
    }

    /**
     * The only change made to the incoming entity is the keep-or-drop decision on its encryption
     * key, and it is made before the wrapped call runs.
     */
    @Override
    public ScheduleConfigExport create(@NotNull Class<ScheduleConfigExport> entityClass, @NotNull ScheduleConfigExport object, @NotNull ServiceParam serviceParam,
                                       NgfwCallable<ScheduleConfigExport> entityService) throws NGFWApplicationException {
        // now perform encryption here
        EncryptedString encryptKey = object.getEncryptionKey();
        // && binds tighter than ||, so the key is dropped when doNotEncrypt is TRUE, when no key
        // was sent, or when its string is empty; a null doNotEncrypt counts as false. Example:
        // doNotEncrypt=null with key text "abc" reaches the else branch and is encrypted.
        if (null != object.getDoNotEncrypt() && object.getDoNotEncrypt() || encryptKey == null || StringUtils.isEmpty(encryptKey.getEncryptedString())) {
            object.setEncryptionKey(null);
        } else {
            // The plaintext is replaced inside the same EncryptedString object, so the entity
            // still references it and carries the encrypted value into the service call.
            String eStr = EncryptionUtil.encrypt(encryptKey.getEncryptedString());
            encryptKey.setEncryptedString(eStr);
        }

        return entityService.call();
    }

    /**
     * Looks up the schedule by uuid and follows its job-history uuid to the ConfigExportJobStatus.
     * It deletes that job's exported file before the wrapped delete runs, so the file is already
     * gone if the later call fails.
     */
    @Override
    public ScheduleConfigExport delete(@NotNull Class<ScheduleConfigExport> entityClass, @NotNull String uuid, @NotNull ServiceParam serviceParam,
                                       NgfwCallable<ScheduleConfigExport> entityService) throws NGFWApplicationException {
        ScheduleConfigExport scheduleConfigExport = this.getObjectByUuid(ScheduleConfigExport.class, uuid, serviceParam, entityService);

        ConfigExportJobStatus configExportJobStatus = jobHistoryEntityService.getObjectByUuid(ConfigExportJobStatus.class,
                scheduleConfigExport.getJobHistoryUuid(), serviceParam);

        // A missing job status, or one with no file name, yields a null or empty name; the file
        // step is then skipped but the entity delete still runs.
        String diskFileName = (configExportJobStatus == null) ? null : configExportJobStatus.getDiskFileName();

        if (!StringUtils.isEmpty(diskFileName)) {
            configImportExportFileInfoRepository.deleteConfigFile(diskFileName);
        }

        // Call service
        return entityService.call();
    }
}
