/*
 * Checks how NTPStatusRepository reads a peer table in which a long IPv6 address pushes the rest
 * of its entry onto the next line. The process helper is replaced by reflection with one that
 * returns fixed output instead of running a command.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class NTPStatusRepositoryTest {

    @Test
    void wrappedPeerLineIsReadWithoutRefid() throws Exception {
        NTPStatusRepository repository = new NTPStatusRepository();
        Field helper = NTPStatusRepository.class.getDeclaredField("processTaskHelper");
        helper.setAccessible(true);
        helper.set(repository, new ProcessTaskHelper() {
            @Override
            public ProcessResponse executeWithTimeout(String[] cmd, long timeOut, boolean includeErrorStream) {
                ProcessResponse response = new ProcessResponse();
                // The exit code is 1, yet the test still expects a status read from these lines.
                response.setExitCode(1);
                // Both entries begin with a tally mark, - and +. The wrapped entry's second line
                // starts with spaces and carries the refid, stratum, type and counters.
                response.setResult(Arrays.asList("     remote           refid      st t when poll reach",
                        "==============================================", "-2001:db8:1234:5678::1",
                        "                 192.0.2.9   2 u   10   64  377", "+192.0.2.1    192.0.2.9   2 u   12   64  377"));
                return response;
            }
        });

        assertEquals(2, repository.getEntity(null, null).getStatus());
    }
}
