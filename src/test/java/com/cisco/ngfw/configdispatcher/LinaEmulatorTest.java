package com.cisco.ngfw.configdispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cisco.ngfw.NgfwRoot;
import com.cisco.ngfw.cd.parsers.ShowClusterInfoOutput;
import com.cisco.ngfw.cd.parsers.ShowClusterInfoParser;
import com.cisco.ngfw.cd.parsers.ShowFailoverOutput;
import com.cisco.ngfw.cd.parsers.ShowFailoverParser;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.Endpoint;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.ShowDataType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/**
 * LinaEmulator.main, started as its own process, runs in each of its six modes: the deployment-info
 * show commands it answers, read with the dispatcher's own parsers, describe that mode.
 */
class LinaEmulatorTest {

    private static final String DEPLOYMENT_INFO_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><show-data config-action=\"merge\" errors=\"continue\">"
            + "<cli id=\"0\">show failover</cli><cli id=\"1\">show cluster info</cli><cli id=\"2\">show checksum</cli></show-data>";

    @Test
    void startsInEachMode() throws Exception {
        useDispatcherChannels();
        String[] expected = {"Secondary|", "Primary|Active", "Secondary|Standby", "Secondary|MASTER", "Secondary|SLAVE", "Secondary|Active"};
        for (int mode = 0; mode < expected.length; mode++) {
            Process lina = start(mode);
            try {
                String reply = askDeploymentInfo();
                ShowDataType show = (ShowDataType) JibxXMLUtility.unmarshallMessage(reply, ShowDataType.class);
                ShowFailoverOutput failover = (ShowFailoverOutput) new ShowFailoverParser().parseShowOutput(show.getCliList().get(0).getString());
                ShowClusterInfoOutput cluster = (ShowClusterInfoOutput) new ShowClusterInfoParser().parseShowOutput(show.getCliList().get(1).getString());
                String role = failover.getThisNodeInfo() != null ? failover.getThisNodeInfo().getNodeStatus()
                        : cluster.getThisNodeId() != null ? cluster.getNodeIdToInfoMap().get(cluster.getThisNodeId()).getUnitState() : "";
                String state = failover.getFailoverUnit() + "|" + role;
                assertEquals(expected[mode], state, "mode " + mode);
            } finally {
                stop(lina);
            }
        }
    }

    /**
     * The channel file of the dispatcher, as it writes it on a box without one, in the root of
     * this JVM's fixed paths; the emulator reads the same file.
     */
    static void useDispatcherChannels() throws Exception {
        new File(NgfwRoot.get(), "var/cisco/ngfwManager/channelStrings.properties").delete();
        ConfigDispatcher.setupLinaChannels();
    }

    /** Runs LinaEmulator.main in a JVM of its own, the way it is started beside the dispatcher. */
    static Process start(int mode) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dims.conf=" + System.getProperty("ims.conf"), "-cp", System.getProperty("java.class.path"),
                LinaEmulator.class.getName(), String.valueOf(mode));
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(NgfwRoot.get(), "lina.log"));
        return pb.start();
    }

    static void stop(Process lina) throws Exception {
        lina.destroyForcibly();
        lina.waitFor(20, TimeUnit.SECONDS);
    }

    private static String askDeploymentInfo() throws Exception {
        String cliEndpoint = EndPointMapper.getEndPointMapper().getLinaAsyncCliServerEndpoint();
        ArrayList<Endpoint> clients = new ArrayList<>();
        clients.add(new Endpoint(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, cliEndpoint));
        CommunicationHandler dispatcherSide = new CommunicationHandler(clients, new ArrayList<>());
        HashMap<String, String> channels = new HashMap<>();
        channels.put("SHOW_XML_REQUEST", cliEndpoint);
        dispatcherSide.setMsgChannelMap(channels);
        BlockingQueue<MessageType> replies = new ArrayBlockingQueue<>(4);
        dispatcherSide.registerHandler("SHOW_XML_RESPONSE", replies::add);
        dispatcherSide.connect();
        try {
            MessageType request = new MessageType();
            request.setName("SHOW_XML_REQUEST");
            request.setMessageId("mode-query");
            AddressType from = new AddressType();
            from.setClientId(1);
            AddressType to = new AddressType();
            to.setClientId(0);
            request.setFrom(from);
            request.setTo(to);
            request.setContent(DEPLOYMENT_INFO_REQUEST);
            dispatcherSide.sendMsg(request);
            MessageType reply = replies.poll(20, TimeUnit.SECONDS);
            assertNotNull(reply, "no SHOW_XML_RESPONSE from the emulator");
            return reply.getContent();
        } finally {
            dispatcherSide.disconnect();
        }
    }
}
