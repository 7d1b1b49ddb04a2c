package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.models.NTP;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The NTP setting saved with no server writes an empty server list to the box.
 */
class NTPSyncerTest {

    @Test
    void savingNoServerPostsAnEmptyServerList() throws Exception {
        List<String> posted = new ArrayList<>();
        NTPSyncer syncer = new NTPSyncer();
        syncer.pjbCommunicator = new PJBCommunicator() {
            @Override
            public boolean login() {
                return true;
            }

            @Override
            public boolean logout() {
                return true;
            }

            @Override
            public String post(String function, String parameters) {
                posted.add(parameters);
                return "{}";
            }
        };
        NTP ntp = new NTP();
        ntp.setNtpServers(new ArrayList<>());

        syncer.syncEdit(ntp);

        assertEquals(Collections.singletonList(""), new ObjectMapper().readValue(posted.get(0), List.class));
    }
}
