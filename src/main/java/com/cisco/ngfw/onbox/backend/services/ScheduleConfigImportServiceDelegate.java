/*
 * Adjusts config-import schedule entities around the generic entity service. On create it forces
 * the delta import type and turns any inline input entities into a temporary TXF file whose name
 * is stored on the entity. It then encrypts or drops the encryption key before invoking the
 * wrapped call. On delete it finds the linked import job status through the schedule's own
 * job-history class and uuid, and removes that job's disk file first. A static per-thread slot can
 * hold the raw request body for the current thread.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.ImportTmpConfigTxfFileWriter;
import com.cisco.ngfw.onbox.backend.repositories.ConfigImportExportFileInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.cfgimpexp.ConfigImportJobStatus;
import com.cisco.ngfw.onbox.models.cfgimpexp.IdEntityWrapper;
import com.cisco.ngfw.onbox.models.cfgimpexp.ScheduleConfigImport;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Delegate for ScheduleConfigImport scheduling.
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ScheduleConfigImportServiceDelegate implements EntityServiceDelegate<ScheduleConfigImport> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleConfigImportServiceDelegate.class);
    /**
     * The raw body of the import request, kept for the thread that handles it.
     */
    private static final ThreadLocal<String> ORIGINAL_REQUEST_PAYLOAD = new ThreadLocal<>();
    private ApplicationContext applicationContext;
    private JobHistoryEntityService jobHistoryEntityService;
    private ConfigImportExportFileInfoRepository configImportExportFileInfoRepository;

    @Autowired
    public ScheduleConfigImportServiceDelegate(ApplicationContext applicationContext, JobHistoryEntityService jobHistoryEntityService,
                                               ConfigImportExportFileInfoRepository configImportExportFileInfoRepository) {
        this.applicationContext = applicationContext;
        this.jobHistoryEntityService = jobHistoryEntityService;
        this.configImportExportFileInfoRepository = configImportExportFileInfoRepository;
    }

    /**
     * Stores the body in the calling thread's slot only, so a value set on one request thread is
     * not visible to any other thread.
     */
    public static void setOriginalRequestPayload(String payload) {
        ORIGINAL_REQUEST_PAYLOAD.set(payload);
    }

    /**
     * serviceParam must be a RepositoryParam because it is cast for the file step; any other
     * implementation fails with ClassCastException before encryption or the service call. The
     * order matters because the file step can null the key. A request sent with inputEntities and
     * a key reaches the encryption check with no key, so nothing is encrypted. A request naming an
     * existing diskFileName keeps its key, and that key is encrypted.
     */
    @Override
    public ScheduleConfigImport create(@NotNull Class<ScheduleConfigImport> entityClass, @NotNull ScheduleConfigImport object, @NotNull ServiceParam serviceParam,
                                       NgfwCallable<ScheduleConfigImport> entityService) throws NGFWApplicationException {

        // configImportType is always overwritten with DELTA_IMPORT
        object.setConfigImportType(ScheduleConfigImport.ConfigImportType.DELTA_IMPORT);

        // write uploaded config to tmp-file
        processInputEntities(object, (RepositoryParam) serviceParam);

        // now perform encryption here
        EncryptedString encryptKey = object.getEncryptionKey();
        // Unlike export, there is no doNotEncrypt flag here; only a missing key or an empty key
        // string leads to dropping it. A non-empty key is encrypted in place in the same
        // EncryptedString object.
        if (encryptKey == null || StringUtils.isEmpty(encryptKey.getEncryptedString())) {
            object.setEncryptionKey(null);
        } else {
            String eStr = EncryptionUtil.encrypt(encryptKey.getEncryptedString());
            encryptKey.setEncryptedString(eStr);
        }

        return entityService.call();
    }

    /**
     * Gets the job status class from the schedule via getJobHistoryEntityClass rather than naming
     * it, then deletes the recorded disk file before running the wrapped delete. A status that is
     * null or has no file name skips the file removal.
     */
    @Override
    public ScheduleConfigImport delete(@NotNull Class<ScheduleConfigImport> entityClass, @NotNull String uuid, @NotNull ServiceParam serviceParam,
                                       NgfwCallable<ScheduleConfigImport> entityService) throws NGFWApplicationException {
        ScheduleConfigImport scheduleConfigImport = this.getObjectByUuid(ScheduleConfigImport.class, uuid, serviceParam, entityService);
        ConfigImportJobStatus configImportJobStatus = jobHistoryEntityService.getObjectByUuid(scheduleConfigImport.getJobHistoryEntityClass(),
                scheduleConfigImport.getJobHistoryUuid(), serviceParam);
        String diskFileName = (configImportJobStatus == null) ? null : configImportJobStatus.getDiskFileName();
        if (!StringUtils.isEmpty(diskFileName)) {
            configImportExportFileInfoRepository.deleteConfigFile(diskFileName);
        }

        // Call service
        return entityService.call();
    }

    /**
     * Writes the input entities of the import request to a temporary TXF format file and points the import entity at it.
     *
     * @param scheduleConfigImport the import entity whose input entities are written to the config file.
     */
    protected void processInputEntities(ScheduleConfigImport scheduleConfigImport, RepositoryParam<?> repositoryParam) {
        // nothing to do if a config file is already set
        if (!StringUtils.isEmpty(scheduleConfigImport.getDiskFileName())) {
            // A schedule that already names a file is left untouched, including its inputEntities
            // and encryption key.
            return;
        }

        // write body provided in api-request to diskFileName corresponding to this import entity.
        List<IdEntityWrapper> inputEntities = scheduleConfigImport.getInputEntities();
        // With neither a file nor any entities there is nothing to import, so the request is
        // rejected as a 400 client error.
        if (inputEntities == null || inputEntities.isEmpty()) {
            String msg = "Cannot schedule config-import job with null/empty diskFileName and null/empty inputEntities";
            LOGGER.error(msg);
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST, msg);
        }
        // The writer is looked up from the application context on each call instead of being
        // injected through the constructor.
        ImportTmpConfigTxfFileWriter txtFileWriter = applicationContext.getBean(ImportTmpConfigTxfFileWriter.class);
        // Each call builds a fresh name from a generated UUID plus ".txt", so repeated imports get
        // separate files as long as the generated ids differ.
        String fileName = UUIDUtils.generateUuid() + ".txt";
        File tmpConfFile = null;
        try {
            tmpConfFile = txtFileWriter.getTmpConfigFile(fileName);
            LOGGER.info("Creating temp config-file to hold input-entities: {}", tmpConfFile.getAbsolutePath());
            txtFileWriter.writeToTxtFile(tmpConfFile, inputEntities);
        } catch (Exception e) {
            LOGGER.error("Error writing temp config-file", e);
            // Any failure while locating or writing the file, checked or unchecked, becomes a 500
            // with a generic message; the underlying cause appears only in the log.
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL, "Error writing temp file");
        }

        // clear input-entities and persist the rest of the parent schedule-entity
        scheduleConfigImport.setInputEntities(null);
        // The input list was cleared just above, so it is not stored with the schedule; the file
        // now holds it. Only the file's base name is kept, not its directory path.
        scheduleConfigImport.setDiskFileName(tmpConfFile.getName());
        scheduleConfigImport.setPreserveConfigFile(Boolean.FALSE);
        // Clearing the key here means the encryption check in create finds no key for schedules
        // whose file was generated by this method.
        scheduleConfigImport.setEncryptionKey(null);
        scheduleConfigImport.setConfigImportType(ScheduleConfigImport.ConfigImportType.DELTA_IMPORT);
    }
}
