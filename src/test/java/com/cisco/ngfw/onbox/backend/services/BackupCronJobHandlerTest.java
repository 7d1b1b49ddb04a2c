/*
 * Checks that restoring backup schedules copes with a job service that fails on every call.
 */
package com.cisco.ngfw.onbox.backend.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BackupCronJobHandlerTest {

    /** When the stored schedules cannot be read, restore logs it and goes on without updating anything. */
    @Test
    void restoreEndsQuietlyWhenSchedulesCannotBeRead() {
        List<String> calls = new ArrayList<>();
        // Each call records its method name and then throws an application exception with a
        // general error key, so the first call already fails.
        JobExecutionService service = (JobExecutionService) Proxy.newProxyInstance(
                JobExecutionService.class.getClassLoader(), new Class<?>[]{JobExecutionService.class},
                (p, method, args) -> {
                    calls.add(method.getName());
                    throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError"));
                });

        new BackupCronJobHandler(service).restore();

        // getAll is the only call. After the failed read, restore neither retries nor updates a
        // job, and the exception does not reach the caller.
        assertEquals(List.of("getAll"), calls);
    }
}
