/*
 * Checks that an immediate directory user download job reports failure when no realm is found. The
 * entity repository proxy returns an empty list for every call. Fields declared on NgfwJob, the
 * job's superclass, are filled by reflection.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.DirectoryUserDownloadImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryDirectoryUserDownload;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DirectoryUserDownloadImmediateJobTest {

    /**
     * The lookup runs on NgfwJob rather than on the target's class, because getDeclaredField does
     * not search superclasses. setAccessible allows writing a non-public field.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = NgfwJob.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    @Test
    void noRealmFailsTheJob() throws Exception {
        DirectoryUserDownloadImmediateJob job = new DirectoryUserDownloadImmediateJob();
        job.entityRepository = (EntityRepository) Proxy.newProxyInstance(EntityRepository.class.getClassLoader(),
                new Class<?>[] {EntityRepository.class}, (proxy, method, args) -> Collections.emptyList());
        set(job, "managementEntityRepository", Proxy.newProxyInstance(ManagementEntityRepository.class.getClassLoader(),
                new Class<?>[] {ManagementEntityRepository.class}, (proxy, method, args) -> args[1]));
        set(job, "jobExecution", new DirectoryUserDownloadImmediate());
        set(job, "jobHistoryEntity", new JobHistoryDirectoryUserDownload());
        // run returns false when the job fails; all three arguments are null.
        assertFalse(job.run(null, null, null));
    }
}
