/*
 * Runs one end-to-end scenario in a fixed order. It clears and seeds the deployment_databases
 * table, starts both directions of the tunnel daemon and connects a manager-side TunnelClient
 * whose handler queues every incoming message. It then writes the channel properties and connects
 * a publisher for the config dispatcher, and only after that starts ConfigCommunicationManager.
 * Replies are read off the queue with next(), which waits for a given message type, and the
 * finally block shuts everything down even when an assertion fails.
 */
package com.cisco.ccm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.deploy.DeploymentDatabaseRecord;
import com.cisco.deploy.Status;
import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.NgfwRoot;
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.manager.CCMMessage;
import com.cisco.ngfw.messages.manager.DeploymentDatabaseReady;
import com.cisco.ngfw.messages.manager.DeploymentDatabaseRequest;
import com.cisco.ngfw.messages.manager.QueryDeploymentStatus;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.sftunnel.TunnelClient;
import com.cisco.sftunnel.daemon.TunnelDaemon;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * ConfigCommunicationManager over TunnelClient and the tunnel daemon stand-in: the manager side
 * gets the deployment database request and, once the config dispatcher has published its
 * initialization on the message layer, a deployment database it announces is recorded and
 * answered with its status.
 */
public class ConfigCommunicationManagerTest {

    /**
     * The same value is used by setManagers, the seeded record, both daemon directions and the
     * ready message, so all of them name one manager.
     */
    static final String MANAGER_UUID = "mgr-9";

    @Test
    public void deploymentDatabaseIsRecordedAndAnswered() throws Exception {
        File root = NgfwRoot.get();
        AppLauncher.isOffBox = true; // as AppLauncher.main sets it for the applications it runs
        NgfwRoot.setManagers(MANAGER_UUID);
        // Removing rows 100 and 101 first keeps records from a previous run from changing the
        // outcome or colliding with the row saved below.
        try (Connection c = NgfwRoot.connect(); Statement st = c.createStatement()) {
            st.execute("DELETE FROM deployment_databases WHERE transactionId IN (100, 101)");
        }
        // Seeds a DEPLOYED database at version 2000 for transaction 100. The ready message later
        // announces version 1000, and 1000 < 2000 is what makes the expected answer SKIPPED.
        DeploymentDatabaseRecord deployed = new DeploymentDatabaseRecord();
        deployed.setTransactionId(100);
        deployed.setDbVersion(2000);
        deployed.setStatus(Status.DEPLOYED);
        deployed.setManagerUuid(MANAGER_UUID);
        deployed.setUpdated(new Date());
        deployed.save();

        TunnelDaemon daemon = new TunnelDaemon();
        // Started twice with the two uuids swapped, once for each side of the device-manager link.
        daemon.start(new File(root, "var/sf/peers"), NgfwRoot.DEVICE_UUID, MANAGER_UUID);
        daemon.start(new File(root, "var/sf/peers"), MANAGER_UUID, NgfwRoot.DEVICE_UUID);
        final BlockingQueue<CCMMessage> received = new LinkedBlockingQueue<CCMMessage>();
        final TunnelClient manager = new TunnelClient(NgfwRoot.DEVICE_UUID, TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, true);
        // Each raw message is wrapped and queued, and next() later filters the queue by type.
        manager.addMessageHandler(message -> received.add(new CCMMessage(message)));
        // connect() runs on its own thread and is joined only after ccm.start(). An exception
        // there ends that thread alone, so the test would then fail through next() timing out.
        Thread managerConnect = new Thread(() -> {
            try {
                manager.connect();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        managerConnect.start();

        // the config dispatcher's side of the message layer: it publishes its initialization
        String publisher = "tcp://127.0.0.1:" + freePort();
        // Written before ccm.start(), this names the dispatcher's async and publish endpoints on
        // fresh loopback ports; the publish endpoint is the one given to the handler below as its
        // publisher endpoint.
        NgfwRoot.write(new File(root, "var/cisco/ngfwManager/channelStrings.properties"),
                "OFFBOX_CD_ASYNC_MSG_SERVER=tcp://127.0.0.1:" + freePort() + "\nOFFBOX_CD_PUBLISH_SERVER=" + publisher + "\n");
        Map<MsgLayer.CHANNEL_PROPERTY, String> own = new HashMap<>();
        own.put(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT, publisher);
        CommunicationHandler configDispatcher = new CommunicationHandler(new HashMap<>(), own);
        HashMap<String, String> channels = new HashMap<>();
        // Maps the initialization status message name to the publisher endpoint, so sendMsg with
        // that message goes out on it.
        channels.put(CDInitializationStatus.CD_INITIALIZATION_STATUS_MESSAGE, publisher);
        configDispatcher.setMsgChannelMap(channels);
        configDispatcher.connect();

        ConfigCommunicationManager ccm = new ConfigCommunicationManager();
        try {
            ccm.start();
            managerConnect.join(60000);

            // The device asks for the deployment database before any initialization status is
            // published, and the request carries the device's own uuid.
            CCMMessage request = next(received, CCMMessage.DEPLOYMENT_DB_REQUEST);
            assertEquals(NgfwRoot.DEVICE_UUID, request.parseJson(DeploymentDatabaseRequest.class).getDeviceUuid());

            MessageType initialized = new MessageType();
            initialized.setName(CDInitializationStatus.CD_INITIALIZATION_STATUS_MESSAGE);
            initialized.setContent(new CDInitializationStatus(CDInitializationStatus.CD_INITIALIZATION_STATE.ACTIVE_INIT_STATE,
                    CDInitializationStatus.CD_INITIALIZATION_STATUS.COMPLETED, System.currentTimeMillis()).toJson());
            for (int i = 0; i < 10; i++) { // a subscriber misses what is published before it has joined
                configDispatcher.sendMsg(initialized);
                Thread.sleep(300);
            }

            // older than the deployed database: recorded as skipped
            DeploymentDatabaseReady ready = new DeploymentDatabaseReady();
            // Only transaction id 101 and version 1000 drive the expected answer; the location and
            // checksum are not checked by this test.
            ready.setTransactionId(101);
            ready.setDbVersion(1000);
            ready.setPackageLocation("/var/sf/101_UMPD.tgz");
            ready.setMd5sum("0123");
            ready.setManagerUuid(MANAGER_UUID);
            manager.sendMessage(new CCMMessage(CCMMessage.DEPLOYMENT_DB_READY, ready));
            // next() discards queued messages of other types, so only the first
            // DEPLOYMENT_STATUS_CCM reply is checked.
            DeploymentStatus answer = next(received, CCMMessage.DEPLOYMENT_STATUS_CCM).parseJson(DeploymentStatus.class);
            assertEquals(101, answer.getTransactionId());
            assertEquals(DeploymentStatus.Status.SKIPPED, answer.getStatus());

            // Querying 101 separately checks that SKIPPED was stored, not only sent in the first
            // reply.
            QueryDeploymentStatus query = new QueryDeploymentStatus();
            query.setTransactionId(101);
            manager.sendMessage(new CCMMessage(CCMMessage.QUERY_DEPLOYMENT_STATUS, query));
            DeploymentStatus stored = next(received, CCMMessage.DEPLOYMENT_STATUS_CCM).parseJson(DeploymentStatus.class);
            assertEquals(101, stored.getTransactionId());
            assertEquals(DeploymentStatus.Status.SKIPPED, stored.getStatus());
        } finally {
            ccm.stop();
            configDispatcher.disconnect();
            manager.disconnect();
            daemon.stop();
        }
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed before the number is
     * returned, so the caller binds that port later.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls one second at a time until a message of the given type arrives or 60 seconds pass,
     * dropping messages of other types. On timeout, assertNotNull(null, ...) always fails the
     * test, so the final return null is not reached.
     */
    static CCMMessage next(BlockingQueue<CCMMessage> received, short type) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            CCMMessage message = received.poll(1, TimeUnit.SECONDS);
            if (message != null && message.getMessageTypes() == type) {
                return message;
            }
        }
        assertNotNull(null, "no message of type " + type);
        return null;
    }
}
