/*
 * Runs startup work once the application context is refreshed and cleans up at shutdown. After the
 * common startup logic, it reads the stored DatabaseInfo. If that record shows a restore from
 * backup, it scans the model package for SaveAndApply types and pushes every stored instance to
 * the platform through the syncer, retrying each failed push. It then brings the web UI
 * certificate in line with the device certificate if a change was flagged. Last, it touches the
 * ready file unless the bootstrap status file exists. The @PreDestroy hook removes the ready file
 * again, so the file's presence marks a completed startup.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.ManagementIP;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.SaveAndApply;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.cisco.ngfw.onbox.utils.WebUICertificateUtils;
import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;

@Order(0)
public class SSPStartupLogicService extends CommonStartupLogicService {
    @Autowired
    ConfigurationEntityService configEntityService;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Autowired
    PlatformSyncer ngfwSyncer;

    private Logger logger = LoggerFactory.getLogger(SSPStartupLogicService.class);
    private final String PACKAGENAME = "com.cisco.ngfw.onbox.models";
    /**
     * Pause between sync retries; with MAX_SYNC_ATTEMPTS of 30, one object that keeps failing can
     * hold startup for about 30 × 2000 ms = 60 seconds.
     */
    private final long RETRY_DELAY_MSECS = 2000;
    private final int MAX_SYNC_ATTEMPTS = 30;
    // uuids of objects that are not synced to the platform side
    private final Set<String> uuidSet = new HashSet<>();

    @Value("${ready.file}")
    private String fdmReadyFile;

    @Value("${bootstrap.statusFile}")
    private String bootstrapFailedFile;

    /**
     * Fills uuidSet before any context event arrives, so the exclusion is in place when
     * onSystemStartup runs.
     */
    @PostConstruct
    public void onPostConstruct() {
        uuidSet.add("954f490f-7e76-11e5-bfa4-bbacca2d71bc");
    }

    @Override
    public void onSystemStartup(ContextRefreshedEvent event) {
        // The shared startup logic runs first, before any restore sync.
        super.onSystemStartup(event);
        DatabaseInfo dataBaseInfo = null;
        try {
            // If this lookup throws, dataBaseInfo stays null and the restore sync below is
            // skipped, but the certificate check and ready file still go ahead.
            dataBaseInfo = managementEntityService.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", new ServiceParam());
        } catch (NGFWApplicationException e) {
            logger.error("Could not retrieve DatabaseInfo object", e);
        }

        // after a restore from backup, push every SaveAndApply model object to the platform side
        if (dataBaseInfo != null && dataBaseInfo.getRestoredFromBackup() != BackupStateType.NONE) {
            logger.info("starting to generate platform side API");
            try {
                // Finds every top-level class under the models package and its subpackages by
                // scanning this class's class loader.
                ImmutableSet<ClassPath.ClassInfo> set = ClassPath.from(this.getClass().getClassLoader())
                        .getTopLevelClassesRecursive(PACKAGENAME);
                for(ClassPath.ClassInfo cl : set) {
                    Class c = ClassUtils.getClass(cl.getName());
                    // The second test skips ManagementIP and every type it extends or implements,
                    // so those are never pushed.
                    if (SaveAndApply.class.isAssignableFrom(c) && !c.isAssignableFrom(ManagementIP.class)) {
                        EntityList list = null;
                        if (ConfigEntity.class.isAssignableFrom(c)) {
                            // Only ConfigEntity and ManagementEntity subtypes have a source to
                            // load from; any other SaveAndApply type leaves list null and is
                            // passed over.
                            list = configurationEntityRepository.getAll(c.asSubclass(ConfigEntity.class), new ServiceParam().numRefLevels(-1));
                            logger.info("the class is " + c.getName() + " size is " + list.getCount());
                        } else if (ManagementEntity.class.isAssignableFrom(c)) {
                            list = managementEntityService.getAll(c.asSubclass(ManagementEntity.class), null, null, null, new ServiceParam());
                            logger.info("the class is " + c.getName() + " size is " + list.getCount());
                        }
                        if (list != null) {
                            for (Object obj : list.getEntities()) {
                                // Each loaded entity is assumed to be an IdEntity; those whose
                                // uuid is in uuidSet are not sent.
                                if (!uuidSet.contains(((IdEntity) obj).getUuid())) {
                                    boolean successful = false;
                                    // Retries up to MAX_SYNC_ATTEMPTS times, then goes on with the
                                    // next object, so one object the platform keeps rejecting
                                    // cannot block startup and the ready file.
                                    for (int attempt = 0; !successful && attempt < MAX_SYNC_ATTEMPTS; attempt++) {
                                        try {
                                            // On success the loop ends after one attempt; an
                                            // ApplicationException leads to a pause and another
                                            // try.
                                            ngfwSyncer.update(c.asSubclass(Entity.class), (Entity) obj);
                                            successful = true;
                                        } catch (ApplicationException e) {
                                            logger.error("Error updating the object to Platform side", e);
                                            logger.error("Sleep for 1 second and try again");
                                            try {
                                                Thread.sleep(RETRY_DELAY_MSECS);
                                            } catch (InterruptedException ex) {
                                                // An interrupted sleep is only logged, and the retry
                                                // loop carries on with its next attempt.
                                                logger.error("ERROR SLEEPING", ex);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                logger.info("finishing syncing to Platform side");
            } catch (IOException e) {
                logger.error("Models not found", e);
            } catch (ClassNotFoundException e) {
                logger.error("Class not found", e);
            } catch (ApplicationException e) {
                logger.error("Error updating object", e);
            } catch (NGFWApplicationException e) {
                logger.error("Error retrieving object", e);
            }
        }

        // Runs whether or not a restore sync took place.
        checkWebUICert();

        // the ready file creation logic should be done at the end of the method
        createReadyFile();
    }

    /**
     * Check web ui certificate
     *
     * If a cert change file exists and the device cert differs from the stored web ui cert,
     * the web ui cert is updated with the device cert and the cert change file is deleted.
     */
    private void checkWebUICert() {
        logger.info("Start checking web ui cert for SSP device");

        // When no change flag file exists, the method returns at once and makes no device or
        // config lookups.
        WebUICertificateUtils webUICertificateUtils = new WebUICertificateUtils();
        if (!webUICertificateUtils.certChangeFileExists()) {
            logger.info("No external change to web ui cert, nothing to update");
            return;
        }

        InternalCertificate deviceInternalCert = webUICertificateUtils.getCertFromDevice(processTaskHelper);
        InternalCertificate webUICert = webUICertificateUtils.getWebUICert(configEntityService);
        // If either certificate is missing, the change file is left in place, so the check is
        // repeated at the next startup.
        if (deviceInternalCert == null || webUICert == null) {
            logger.info("Unable to compare certs (either device or FXOS cert was not found, nothing to update");
            return;
        }

        String deviceCertStr = deviceInternalCert.getCert().getEncryptedString();
        String webUICertStr = webUICert.getCert().getEncryptedString();
        // Certificates are compared as their stored text; equal text means no update, and the
        // change file is kept.
        if (deviceCertStr.equals(webUICertStr)) {
            logger.info("device cert matches web ui cert, nothing to update");
            return;
        }

        // now device cert and web ui cert do not match
        // update web ui cert with device cert
        webUICertificateUtils.update(configEntityService, deviceInternalCert);
        logger.info("web ui cert updated");

        // The change file is deleted only after the update call returns, so an exception thrown by
        // the update leaves it for the next startup.
        webUICertificateUtils.deleteCertChangeFile();
        logger.info("End checking web ui cert for SSP device");
    }

    private void createReadyFile(){
        try{
            // When the bootstrap status file exists, the ready file is not created; its presence
            // is what blocks readiness.
            File f = new File(bootstrapFailedFile);
            if(f.exists()){
                logger.info("skip creating fdm ready file as bootstrap failed");
            } else {
                // touch creates the file if missing or updates its timestamp if it exists, so a
                // leftover file does not cause a failure.
                FileUtils.touch(new File(fdmReadyFile));
                logger.info("touched fdm ready file");
            }
        } catch (Exception e){
            logger.error("unable to create fdm ready file: ", e);
        }
    }

    @PreDestroy
    public void close(){
        try {
            File file = new File(fdmReadyFile);
            // The result of delete is not checked, so the log line below is written whether or not
            // a file was removed.
            file.delete();
            logger.info("removed fdm ready file");
        } catch (Exception e){
            logger.error("unable to remove fdm ready file: ", e);
        }
    }
}
