/*
 * Checks that system startup after a restore still writes the ready file when the platform throws
 * on every update. One proxy factory serves four collaborators. A counter shared among them makes
 * the first getObjectByUuid call return null and every later call a DatabaseInfo marked as
 * restored from backup. The syncer's update sets the thread's interrupt flag and throws.
 * assertTimeoutPreemptively fails the test if startup runs past twenty seconds.
 */
package com.cisco.ngfw.onbox.backend.services;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.DatabaseInfo;
import com.cisco.ngfw.onbox.models.Entity;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.SystemInformation;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Startup sync after a restore: an object the platform keeps rejecting does not block startup.
 */
class SSPStartupLogicServiceTest {

    /**
     * Answers by method name. getEntity returns system information with an ftd entry and a
     * software version, and getAll returns one NTP object for NTP and an empty list for any other
     * class. All other methods return null.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, AtomicInteger lookups) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            switch (method.getName()) {
                case "getEntity":
                    FTDSystemInformation ftd = new FTDSystemInformation();
                    ftd.setSoftwareVersion("6.7.0-65");
                    SystemInformation info = new SystemInformation();
                    info.getSystemInformationMap().put("ftd", ftd);
                    return info;
                case "getObjectByUuid":
                    // the common startup reads it first; only the restore sync gets the restored state
                    if (lookups.getAndIncrement() == 0) {
                        return null;
                    }
                    DatabaseInfo databaseInfo = new DatabaseInfo();
                    databaseInfo.setRestoredFromBackup(BackupStateType.BACKUP_RESTORED);
                    return databaseInfo;
                case "getAll":
                    NTP ntp = new NTP();
                    ntp.setUuid("ntp-1");
                    // getAll's first argument is the entity class being listed.
                    return EntityList.from(NTP.class.equals(args[0])
                            ? Collections.singletonList(ntp) : new ArrayList<>());
                default:
                    return null;
            }
        });
    }

    /**
     * Writes a field declared on SSPStartupLogicService by reflection.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = SSPStartupLogicService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void rejectedObjectDoesNotBlockTheReadyFile(@TempDir Path dir) throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        SSPStartupLogicService service = new SSPStartupLogicService();
        service.systemInformationRepository = proxy(SystemInformationRepository.class, lookups);
        service.managementEntityService = proxy(ManagementEntityService.class, lookups);
        service.cache = proxy(NGFWCache.class, lookups);
        service.configurationEntityRepository = proxy(ConfigurationEntityRepository.class, lookups);
        // Every file path points into the JUnit temporary directory, which is removed after the
        // test.
        service.backupDbFlagFilePath = dir.resolve("backup-flag").toString();
        // create and delete do nothing; only update fails.
        service.ngfwSyncer = new PlatformSyncer() {
            public <T extends Entity> void create(Class<T> entityClass, T entity, Object... args) { }

            public <T extends Entity> void update(Class<T> entityClass, T entity, Object... args) {
                // the interrupt makes the retry pause return at once
                Thread.currentThread().interrupt();
                // Every update throws this error. A startup sync that retried the object until it
                // succeeded would never finish, and the twenty-second limit catches that case.
                throw new ApplicationException("VAL.SSPServerUnavailable", new String[0]);
            }

            public <T extends Entity> void delete(Class<T> entityClass, T entity, Object... args) { }
        };
        File readyFile = dir.resolve("ready").toFile();
        set(service, "fdmReadyFile", readyFile.getPath());
        set(service, "bootstrapFailedFile", dir.resolve("bootstrap-failed").toString());

        // assertTimeoutPreemptively runs the call on another thread and aborts it once the limit
        // passes.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> service.onSystemStartup(null));

        // The directory starts empty, so the ready file can only have been written during startup.
        assertTrue(readyFile.exists());
    }
}
