/*
 * Reads a security-intelligence network policy from JSON with a plain ObjectMapper and checks that
 * each list element becomes the class its type field names.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.NetworkObjectGroup;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class SecurityIntelligenceNetworkPolicyTest {

    @Test
    void listsTakeNetworkObjectsAndGroups() throws Exception {
        // the body of a PUT on /policy/securityintelligencenetworkpolicies/{objId}
        SecurityIntelligenceNetworkPolicy policy = new ObjectMapper().readValue("{\"type\":\"securityintelligencenetworkpolicy\","
                + "\"whitelist\":[{\"type\":\"networkobject\",\"id\":\"host-id\"}],"
                + "\"blacklistForBlock\":[{\"type\":\"networkobjectgroup\",\"id\":\"group-id\"}]}",
                SecurityIntelligenceNetworkPolicy.class);

        // The class is chosen from the type field alone with no mapper configuration, so the
        // mapping rests on the model classes themselves.
        assertEquals(NetworkObject.class, policy.getWhitelist().first().getClass());
        assertEquals(NetworkObjectGroup.class, policy.getBlacklistForBlock().first().getClass());
    }
}
