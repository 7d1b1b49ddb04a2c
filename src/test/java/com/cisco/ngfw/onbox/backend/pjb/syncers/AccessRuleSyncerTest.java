/*
 * Checks that getAllObjects keeps requesting pages until the fake policy runs out. It uses a
 * PJBCommunicator whose post builds each response from the offset and limit in the request, and
 * whose login and logout always succeed.
 */
package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class AccessRuleSyncerTest {

    /**
     * A policy of 60 rules served by offset and limit: all 60 come back, not the first 50.
     */
    @Test
    void getAllObjectsReturnsEveryRuleOfTheFakePolicy() {
        AccessRuleSyncer syncer = new AccessRuleSyncer();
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
                // params: ["policy",{},[],offset,limit,format]
                String[] args = parameters.split(",");
                // In the layout above, the empty object and empty array contain no commas, so
                // splitting on commas leaves the offset at index 3 and the limit at index 4. For
                // example, offset 50 with limit 50 gives end = min(60, 100) = 60, so rows r50 to
                // r59 are returned. An offset of 60 or more yields an empty rows array.
                int offset = Integer.parseInt(args[3]);
                int end = Math.min(60, offset + Integer.parseInt(args[4]));
                return IntStream.range(offset, end).mapToObj(i -> "{\"name\":\"r" + i + "\",\"logging\":{}}")
                        .collect(Collectors.joining(",", "{\"data\":{\"rows\":[", "]}}"));
            }
        };

        assertEquals(60, syncer.getAllObjects().size());
    }
}
