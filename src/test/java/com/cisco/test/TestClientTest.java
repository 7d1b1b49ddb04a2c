package com.cisco.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.NgfwRoot;
import com.cisco.ngfw.messages.manager.CCMMessage;
import com.cisco.ngfw.messages.manager.QueryDeploymentStatus;
import com.cisco.sftunnel.TunnelClient;
import com.cisco.sftunnel.daemon.TunnelDaemon;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * TestClient, started by AppLauncher in its own JVM, sends the commands read from standard input
 * over the tunnel to the device side.
 */
public class TestClientTest {

    @Test
    public void commandsFromStandardInputReachTheDevice() throws Exception {
        File root = NgfwRoot.get();
        File own = NgfwRoot.newRoot();
        NgfwRoot.write(new File(own, "etc/cisco/ngfw.properties"), "apps=com.cisco.test.TestClient\n");
        NgfwRoot.setPeers(2, NgfwRoot.DEVICE_UUID);

        TunnelDaemon daemon = new TunnelDaemon();
        daemon.start(new File(root, "var/sf/peers"), "mgr-7");
        daemon.start(new File(own, "var/sf/peers"), NgfwRoot.DEVICE_UUID);
        final BlockingQueue<CCMMessage> received = new LinkedBlockingQueue<CCMMessage>();
        final TunnelClient device = new TunnelClient("mgr-7", (short) 9009, true);
        device.addMessageHandler(message -> received.add(new CCMMessage(message)));
        Thread connect = new Thread(() -> {
            try {
                device.connect();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        connect.start();

        Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dims.conf=" + new File(own, "ims.conf"), "-cp", System.getProperty("java.class.path"),
                "com.cisco.ngfw.AppLauncher").redirectErrorStream(true).redirectOutput(new File(own, "out.txt")).start();
        try {
            CCMMessage first = received.poll(60, TimeUnit.SECONDS);
            assertEquals(12345, first.parseJson(QueryDeploymentStatus.class).getTransactionId());

            OutputStream in = client.getOutputStream();
            in.write("query-status 101\nexit\n".getBytes(StandardCharsets.UTF_8));
            in.flush();
            CCMMessage query = received.poll(60, TimeUnit.SECONDS);
            assertEquals(CCMMessage.QUERY_DEPLOYMENT_STATUS, query.getMessageTypes());
            assertEquals(101, query.parseJson(QueryDeploymentStatus.class).getTransactionId());
            assertTrue(client.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, client.exitValue());
        } finally {
            client.destroy();
            device.disconnect();
            daemon.stop();
        }
    }
}
