/*
 * Drives a cluster master's app-config rollback in which both node replies are handled before the
 * delivery confirmation arrives. sendRollback sends a FAILURE rollback request as CLUSTER_MASTER
 * with a Lina proxy that answers false to every boolean call; each test then feeds two replies,
 * then the confirmation, and expects exactly one trigger on the queue. Mode, node count and the
 * test's node mapping are reset afterwards.
 */
package com.cisco.ngfw.configdispatcher.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.DeploymentStatus;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The master's rollback of the slaves' app config, when the slaves' replies come before Lina's
 * confirmation that it delivered the request to the two slaves.
 */
class ClusterAppConfigRollbackActionsTest {
    /**
     * The tests change the mode, node count and node map on this object, so restore puts them back
     * after each test.
     */
    private final DeploymentInfo info = DeploymentInfo.getDeploymentInfo();
    /**
     * The actions put their ResponseTriggers here; the tests only count them.
     */
    private final BlockingDeque<ResponseTrigger> queue = new LinkedBlockingDeque<ResponseTrigger>();
    private EnumeratedDeploymentModes mode;
    private int nodes;
    private ClusterAppConfigRollbackActions actions;

    @BeforeEach
    void sendRollback() {
        mode = info.getDeploymentMode();
        nodes = info.getNumberOfNodes();
        // The dynamic proxy answers every boolean method with false and every other method with
        // null; a method with a primitive return type other than boolean would throw
        // NullPointerException on unboxing.
        LinaCommunicatorInterface lina = (LinaCommunicatorInterface) Proxy.newProxyInstance(
                LinaCommunicatorInterface.class.getClassLoader(), new Class<?>[] { LinaCommunicatorInterface.class },
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        actions = new ClusterAppConfigRollbackActions(lina, null, null, queue);
        // The mode is set to CLUSTER_MASTER only after the old mode was saved above.
        info.setDeploymentMode(EnumeratedDeploymentModes.CLUSTER_MASTER);
        DeploymentStatus status = new DeploymentStatus();
        status.setStatus(DeploymentStatus.Status.FAILURE);
        // Each test starts with this FAILURE rollback already sent.
        actions.sendClusterAppRollbackRequest(status);
    }

    @AfterEach
    void restore() {
        info.setDeploymentMode(mode);
        info.setNumberOfNodes(nodes);
        info.removeNodeIdAndNodeNamePair("2", "unit-2");
    }

    /**
     * Each reply carries only its NODE_ID.
     */
    private static HashMapStringWrapper reply(String nodeId) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("NODE_ID", nodeId);
        return new HashMapStringWrapper(map);
    }

    @Test
    void repliesBeforeTheDeliveryConfirmationEndTheRollback() {
        // Both replies come back successful before the confirmation; in the end exactly one
        // trigger must be queued.
        actions.handleAppRollbackResponse(reply("1"), true);
        actions.handleAppRollbackResponse(reply("2"), true);
        actions.handleMessageDeliveryConfirmation(new StringPair("3", "rollback-1"));
        assertEquals(1, queue.size());
    }

    @Test
    void aFailedReplyBeforeTheDeliveryConfirmationStaysOffTheNodeCount() {
        // Node 2 is given a name before its reply comes back failed.
        info.setClusteringMapNodeIdToNodeName("2", "unit-2");
        actions.handleAppRollbackResponse(reply("1"), true);
        actions.handleAppRollbackResponse(reply("2"), false);
        actions.handleMessageDeliveryConfirmation(new StringPair("3", "rollback-1"));
        // The failed reply must still lead to exactly one trigger.
        assertEquals(1, queue.size());
    }
}
