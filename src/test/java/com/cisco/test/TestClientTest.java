/*
 * Starts a tunnel daemon on each of two roots and connects a device-side client for mgr-7 and
 * another for mgr-8. It then launches AppLauncher in a child JVM on the second root, configured to
 * run TestClient. Messages that reach the mgr-7 client are queued and checked in order: an initial
 * status query first, then the replies to commands written to the child's standard input.
 * Afterwards the test reads the deployment database the child wrote, waits for the child to exit
 * with status 0, and expects mgr-8's connect to report no session. The finally block stops the
 * child, both clients and the daemon, whatever failed.
 */
package com.cisco.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.NgfwRoot;
import com.cisco.ngfw.messages.manager.CCMMessage;
import com.cisco.ngfw.messages.manager.DeploymentDatabaseReady;
import com.cisco.ngfw.messages.manager.QueryDeploymentStatus;
import com.cisco.sftunnel.TunnelClient;
import com.cisco.sftunnel.daemon.TunnelDaemon;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * TestClient, started by AppLauncher in its own JVM, sends the commands read from standard input
 * over the tunnel to the device side, to the client there for its own uuid only: the device's
 * client for another manager gets no session. Its deployment database names the Snort package
 * found below its root's /var/sf.
 */
public class TestClientTest {

    @Test
    public void commandsFromStandardInputReachTheDevice() throws Exception {
        File root = NgfwRoot.get();
        // A second root for the mgr-7 side, while NgfwRoot.get() holds the device's root.
        File own = NgfwRoot.newRoot();
        // Names TestClient as the only app for the launcher started below in this root.
        NgfwRoot.write(new File(own, "etc/cisco/ngfw.properties"), "apps=com.cisco.test.TestClient\n");
        NgfwRoot.setPeers(2, NgfwRoot.DEVICE_UUID);
        // The package file sits under var/sf of the new root, and its absolute path is what the
        // database must record.
        File snort = new File(own, "var/sf/snort-3.0.0-1/snort-75-3.0.0-1.tgz");
        NgfwRoot.write(snort, "SNORT PACKAGE");

        TunnelDaemon daemon = new TunnelDaemon();
        // The device root's daemon serves the device uuid and lists both managers as peers; the
        // new root's daemon serves mgr-7 with the device as its only peer.
        daemon.start(new File(root, "var/sf/peers"), NgfwRoot.DEVICE_UUID, "mgr-7", "mgr-8");
        daemon.start(new File(own, "var/sf/peers"), "mgr-7", NgfwRoot.DEVICE_UUID);
        final BlockingQueue<CCMMessage> received = new LinkedBlockingQueue<CCMMessage>();
        final TunnelClient device = new TunnelClient("mgr-7", TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, true);
        device.addMessageHandler(message -> received.add(new CCMMessage(message)));
        // Connecting on separate threads leaves the main thread free to launch the child process
        // while both clients wait.
        Thread connect = new Thread(() -> {
            try {
                device.connect();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        connect.start();
        final TunnelClient otherManager = new TunnelClient("mgr-8", TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, true);
        final AtomicBoolean otherSession = new AtomicBoolean();
        Thread connectOther = new Thread(() -> {
            try {
                // The connect result is kept so the test can later check that mgr-8 got no
                // session.
                otherSession.set(otherManager.connect());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        connectOther.start();

        // Runs the test's own Java binary and class path, with ims.conf under the new root and
        // that root as the working directory; all output goes to out.txt.
        Process client = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dims.conf=" + new File(own, "ims.conf"), "-cp", System.getProperty("java.class.path"),
                "com.cisco.ngfw.AppLauncher").directory(own).redirectErrorStream(true).redirectOutput(new File(own, "out.txt")).start();
        try {
            // The first message arrives before any input is written and must carry transaction id
            // 12345.
            CCMMessage first = received.poll(60, TimeUnit.SECONDS);
            assertEquals(12345, first.parseJson(QueryDeploymentStatus.class).getTransactionId());

            OutputStream in = client.getOutputStream();
            // Each line is one command followed by its transaction id; exit ends the child, so
            // waitFor below can return.
            in.write("query-status 101\nsend-db 102\nexit\n".getBytes(StandardCharsets.UTF_8));
            in.flush();
            CCMMessage query = received.poll(60, TimeUnit.SECONDS);
            assertEquals(CCMMessage.QUERY_DEPLOYMENT_STATUS, query.getMessageTypes());
            assertEquals(101, query.parseJson(QueryDeploymentStatus.class).getTransactionId());
            CCMMessage ready = received.poll(60, TimeUnit.SECONDS);
            assertEquals(102, ready.parseJson(DeploymentDatabaseReady.class).getTransactionId());
            // The database file lies in the new root, and the Snort row must point at the package
            // written earlier.
            try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(own, "policy_deployment.db"));
                    Statement st = db.createStatement();
                    ResultSet snortPath = st.executeQuery("select path from required_packages where name = 'Snort'")) {
                assertTrue(snortPath.next());
                assertEquals(snort.getAbsolutePath(), snortPath.getString(1));
            }
            assertTrue(client.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, client.exitValue());
            // join waits at most 60 seconds; the flag stays false if connect returned false, threw
            // or never finished.
            connectOther.join(60000);
            assertEquals(false, otherSession.get());
        } finally {
            client.destroy();
            otherManager.disconnect();
            device.disconnect();
            daemon.stop();
        }
    }
}
