/*
 * Tests that start LinaEmulator in a child JVM and talk to it over the message layer as the
 * dispatcher does. Each test first resets the channel file and sets up the dispatcher's Lina
 * channels. It then starts the emulator with this JVM's ims.conf and class path, so both read the
 * same root. It sends one SHOW_XML_REQUEST through ask, reads the SHOW_XML_RESPONSE, and stops the
 * emulator in a finally block so a failed assertion leaves no process running.
 */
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

    /**
     * Three show commands with ids 0, 1 and 2. The reply's cli list is read by index, so entry 0
     * is the failover output and entry 1 the cluster info.
     */
    private static final String DEPLOYMENT_INFO_REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><show-data config-action=\"merge\" errors=\"continue\">"
            + "<cli id=\"0\">show failover</cli><cli id=\"1\">show cluster info</cli><cli id=\"2\">show checksum</cli></show-data>";

    @Test
    void startsInEachMode() throws Exception {
        useDispatcherChannels();
        // Each entry is the failover unit and this node's role joined by "|", indexed by mode.
        // Mode 0 expects an empty role, which only happens when neither the failover output nor
        // the cluster info names this node.
        String[] expected = {"Secondary|", "Primary|Active", "Secondary|Standby", "Secondary|MASTER", "Secondary|SLAVE", "Secondary|Active"};
        for (int mode = 0; mode < expected.length; mode++) {
            Process lina = start(mode);
            try {
                String reply = ask(DEPLOYMENT_INFO_REQUEST);
                ShowDataType show = (ShowDataType) JibxXMLUtility.unmarshallMessage(reply, ShowDataType.class);
                ShowFailoverOutput failover = (ShowFailoverOutput) new ShowFailoverParser().parseShowOutput(show.getCliList().get(0).getString());
                ShowClusterInfoOutput cluster = (ShowClusterInfoOutput) new ShowClusterInfoParser().parseShowOutput(show.getCliList().get(1).getString());
                // Failover node status wins. The cluster's unit state for this node is used only
                // when failover has no node info.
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
        // Deleting the file makes setupLinaChannels write it anew, so a file left by an earlier
        // run is not reused.
        new File(NgfwRoot.get(), "var/cisco/ngfwManager/channelStrings.properties").delete();
        ConfigDispatcher.setupLinaChannels();
    }

    /** Runs LinaEmulator.main in a JVM of its own, the way it is started beside the dispatcher. */
    static Process start(int mode) throws Exception {
        // The child gets the ims.conf property that NgfwRoot.get set in this JVM, so NgfwRoot.get
        // must have run before start.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Dims.conf=" + System.getProperty("ims.conf"), "-cp", System.getProperty("java.class.path"),
                LinaEmulator.class.getName(), String.valueOf(mode));
        pb.redirectErrorStream(true);
        // Every start writes to the same lina.log and truncates it, so the file holds only the
        // latest emulator's output.
        pb.redirectOutput(new File(NgfwRoot.get(), "lina.log"));
        return pb.start();
    }

    static void stop(Process lina) throws Exception {
        // The result of waitFor is ignored: after 20 seconds the next mode starts even if this
        // process has not exited.
        lina.destroyForcibly();
        lina.waitFor(20, TimeUnit.SECONDS);
    }

    /**
     * Started from the startup configuration of the model of sysinfo.conf, the emulator runs the
     * configuration lines that it is sent and answers "show run interface" with its interfaces.
     */
    @Test
    void answersTheInterfacesOfItsConfiguration() throws Exception {
        useDispatcherChannels();
        File root = NgfwRoot.get();
        // Removed first so the interfaces shown depend only on the startup file written below and
        // the lines sent.
        new File(root, "mnt/disk0/running-config").delete();
        NgfwRoot.write(new File(root, "var/conf/sysinfo.conf"), "MODELNUMBER=75\nMODELID=K\n");
        // The folder names 75 and K match MODELNUMBER and MODELID in sysinfo.conf.
        NgfwRoot.write(new File(root, "var/lina/75/K/startup-config"),
                "interface Management0/0\n management-only\n nameif diagnostic\n!\ninterface GigabitEthernet0/0\n shutdown\n");
        Process lina = start(LinaEmulator.SINGLE_DEVICE_MODE);
        try {
            // CLI ids 0 to 3 configure GigabitEthernet0/0 and id 4 shows the result. CDATA keeps
            // the leading spaces that mark sub-commands.
            String reply = ask("<show-data config-action=\"merge\" errors=\"continue\"><cli id=\"0\"><![CDATA[interface GigabitEthernet0/0]]></cli>"
                    + "<cli id=\"1\"><![CDATA[ nameif outside]]></cli><cli id=\"2\"><![CDATA[ ip address 192.0.2.1 255.255.255.0]]></cli>"
                    + "<cli id=\"3\"><![CDATA[ no shutdown]]></cli><cli id=\"4\"><![CDATA[show run interface]]></cli></show-data>");
            ShowDataType show = (ShowDataType) JibxXMLUtility.unmarshallMessage(reply, ShowDataType.class);
            // The startup "shutdown" is gone after "no shutdown", nameif and address are added,
            // and Management0/0 keeps its startup lines.
            assertEquals("!\ninterface Management0/0\n management-only\n nameif diagnostic\n"
                    + "!\ninterface GigabitEthernet0/0\n nameif outside\n ip address 192.0.2.1 255.255.255.0\n", show.getCliList().get(4).getString());
        } finally {
            stop(lina);
        }
    }

    /**
     * Acts as the dispatcher side: a dealer client on the emulator's async CLI server endpoint.
     * SHOW_XML_REQUEST is mapped to that endpoint for sendMsg, and SHOW_XML_RESPONSE is handed to
     * a queue. It waits up to 60 seconds for one reply and disconnects whatever the outcome.
     */
    private static String ask(String content) throws Exception {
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
            request.setContent(content);
            dispatcherSide.sendMsg(request);
            MessageType reply = replies.poll(60, TimeUnit.SECONDS);
            assertNotNull(reply, "no SHOW_XML_RESPONSE from the emulator");
            return reply.getContent();
        } finally {
            dispatcherSide.disconnect();
        }
    }
}
