/*
 * Runs ConfigDispatcher as the launcher would, between CcmEmulator in this JVM and LinaEmulator in
 * a child process, and checks show answers, deployments, an abort, a manual rollback and two show
 * parsers. start prepares, in order, the dispatcher tables, the phase configuration, a policy
 * deployment database, the apply script and the engine, and only then the dispatcher and
 * CcmEmulator; stop undoes them in reverse. lina, dispatcher and ccm are shared by every test, and
 * each deployment leaves records and files that later tests read. Under OrderAnnotation, methods
 * without @Order take JUnit's default order, Integer.MAX_VALUE / 2, so the three numbered tests
 * run after all the others and in their own order.
 */
package com.cisco.ngfw.configdispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.NgfwApplication;
import com.cisco.ngfw.NgfwRoot;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.cd.parsers.ShowClusterInfoOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.cd.parsers.ShowRunMonitorIntfOutput;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.messages.AbortDeployment;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The config dispatcher started as an NgfwApplication, the way AppLauncher starts it, between
 * CcmEmulator (the manager side, in this JVM) and LinaEmulator (the engine, its own process) over
 * ZeroMQ. The HA tests run last: the first leaves the emulator in HA active mode.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConfigDispatcherTest {
    private static Process lina;
    private static NgfwApplication dispatcher;
    private static CcmEmulator ccm;
    /**
     * AppLauncher.isOffBox as it stood before start; stop puts it back so later tests of the JVM
     * see it unchanged.
     */
    private static boolean wasOffBox;

    @BeforeAll
    static void start() throws Exception {
        File root = NgfwRoot.get();
        NgfwRoot.createDispatcherTables();
        try (InputStream in = ConfigDispatcherTest.class.getResourceAsStream("/phase-configuration.xml")) {
            Files.copy(in, new File(root, "var/cisco/ngfwManager/phase-configuration.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The policy deployment database of the request CcmEmulator sends: the configuration for
        // Lina and the checksum the manager expects of it.
        File policyDb = new File(root, CcmEmulator.getStartDeployment().getDeploymentPath() + "/policy_deployment.db");
        policyDb.getParentFile().mkdirs();
        // Deleted first, so that the CREATE TABLE statements below, which have no IF NOT EXISTS,
        // start from an empty file.
        policyDb.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + policyDb); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE multi_device_deploy_type (deployment_type TEXT, paired_device TEXT)");
            st.execute("CREATE TABLE lina_config (delta_cli TEXT, delta_cli_checksum TEXT, full_cli TEXT)");
            // One row: a single-line delta for the engine and the checksum expected of it, with an
            // empty full configuration.
            st.execute("INSERT INTO lina_config VALUES ('hostname fw-test', 'cf93d980 95a02fe2 74f6249b 4e6c2912', '')");
            // deployment_info and multi_device_deploy_type stay empty; the HA join test adds a row
            // to the latter and deletes it again.
            st.execute("CREATE TABLE deployment_info (force INTEGER)");
        }
        installApplyScript(new File("stubs/src/main/perl/policy_apply.pl"));
        // Called before the engine is started, so the process is launched on the dispatcher's
        // channels.
        LinaEmulatorTest.useDispatcherChannels();
        lina = LinaEmulatorTest.start(LinaEmulator.SINGLE_DEVICE_MODE);
        // On the box, as AppLauncher runs it: the application is listed in the launcher's map, so
        // that the session factory takes its mappings, then started. The factory is built once,
        // with the applications listed at that moment; another test of this JVM may have built
        // it before the dispatcher was there.
        wasOffBox = AppLauncher.isOffBox;
        AppLauncher.isOffBox = false;
        String name = "com.cisco.ngfw.configdispatcher.ConfigDispatcher";
        dispatcher = (NgfwApplication) Class.forName(name).getDeclaredConstructor().newInstance();
        AppLauncher.updateAppsMapForOnbox(name, dispatcher);
        // The private static sessionFactory is cleared through reflection only after
        // updateAppsMapForOnbox, so whatever builds it next sees the dispatcher in the map.
        Field factory = AppLauncher.class.getDeclaredField("sessionFactory");
        factory.setAccessible(true);
        factory.set(null, null);
        // Started before CcmEmulator is created and registers its handlers, so the first message
        // of any test finds the dispatcher running.
        dispatcher.start();
        ccm = new CcmEmulator();
        ccm.init();
        ccm.registerHandlersForIncomingMessage();
    }

    @AfterAll
    static void stop() throws Exception {
        // Teardown in reverse order: the manager disconnects, the dispatcher leaves the launcher's
        // map, isOffBox is restored, and the engine process stops last.
        ccm.disconnect();
        AppLauncher.removeApp(dispatcher.getClass().getName());
        AppLauncher.isOffBox = wasOffBox;
        LinaEmulatorTest.stop(lina);
    }

    @Test
    void linaShowCommandGetsItsAnswer() throws Exception {
        ccm.sendLinaShowCmd();
        // waitFor polls for up to about 60 s before giving up.
        assertTrue(waitFor(ccm::isRcvdLinaShowResponse), "no LinaShowResponse");
    }

    @Test
    void clusterInfoWithTrailingSpacesListsBothUnits() throws Exception {
        // as the engine prints it, each line ending in a space
        String output = "Cluster cluster-1: On \nThis is \"unit-1-2\" in state SLAVE \n\tID        : 1 \n"
                + "\tSerial No.: JAD0002 \n\tCCL IP    : 10.0.0.2 \nOther members in the cluster: \n"
                + "Unit \"unit-1-1\" in state MASTER \n\tID        : 0 \n\tSerial No.: JAD0001 \n\tCCL IP    : 10.0.0.1 \n";
        ShowClusterInfoOutput info = (ShowClusterInfoOutput) ShowParser.getParser(Constants.SHOW_CLUSTER_INFO).parse(output);
        // Despite the trailing spaces, two units are counted, and the master is the unit whose ID
        // is 0 and whose CCL IP is 10.0.0.1.
        assertEquals("2 0 10.0.0.1", info.getNumOfNodes() + " " + info.getMasterNodeId() + " " + info.getMasterCclIp());
    }

    @Test
    void monitorInterfacesOfASecondOutputAreOnlyItsOwn() throws Exception {
        ShowParser parser = ShowParser.getParser(Constants.SHOW_RUN_MONITORED_INTF);
        parser.parse("monitor-interface diagnostic\nno monitor-interface GigabitEthernet0/0\n");
        // The same parser instance parses twice; the second result holds only its own line, so
        // nothing of the first output carries over: the monitored list is empty and the
        // unmonitored one is GigabitEthernet0/1 alone.
        ShowRunMonitorIntfOutput second = (ShowRunMonitorIntfOutput) parser.parse("no monitor-interface GigabitEthernet0/1\n");
        assertEquals("[] [GigabitEthernet0/1]", second.getMonitoredIntfList() + " " + second.getNoMonitoredIntfList());
    }

    @Test
    void startDeploymentAppliesTheConfigurationAndReportsSuccess() throws Exception {
        ccm.sendStartDeploymentMessage();
        // Waiting for either final status lets a FAILURE end the wait at once, and the next
        // assertion then reports it instead of a timeout.
        assertTrue(waitFor(() -> ccm.getDeploymentStatus() == DeploymentStatus.Status.SUCCESS
                || ccm.getDeploymentStatus() == DeploymentStatus.Status.FAILURE), "no final DeploymentStatus");
        assertEquals(DeploymentStatus.Status.SUCCESS, ccm.getDeploymentStatus());
        DeploymentContextRecord saved = DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext();
        assertEquals(CcmEmulator.getStartDeployment().getTransactionId(), saved.getTransactionId());
        assertEquals("SUCCESS", saved.getDeploymentStatus());
        // the application configuration went through the box's apply script
        assertTrue(new File(NgfwRoot.get(), "var/sf/policy_apply/applied.db").isFile());
    }

    @Test
    void abortDeploymentAbortsIt() throws Exception {
        // The apply script hangs in PREPARE, the case where the manager stops waiting and aborts;
        // its other steps are the stand-in's.
        File standIn = new File(NgfwRoot.get(), "usr/local/sf/bin/policy_apply_standin.pl");
        // The normal script, copied under another name, which the wrapper below hands every step
        // except PREPARE.
        Files.copy(new File("stubs/src/main/perl/policy_apply.pl").toPath(), standIn.toPath(), StandardCopyOption.REPLACE_EXISTING);
        standIn.setExecutable(true);
        File hanging = File.createTempFile("policy_apply", ".sh");
        File started = new File(hanging + ".started");
        // The wrapper tests its second argument: for PREPARE it touches the marker and sleeps 60 s
        // with its output discarded; any other step goes with all its arguments to the copied
        // script.
        NgfwRoot.write(hanging, "#!/bin/sh\nif [ \"$2\" = PREPARE ]; then touch " + started
                + "; exec sleep 60 >/dev/null 2>&1; fi\nexec " + standIn + " \"$@\"\n");
        installApplyScript(hanging);
        try {
            ccm.sendStartDeploymentMessage();
            // The marker proves PREPARE is running, so the abort below arrives while the
            // deployment is held in it.
            assertTrue(waitFor(started::exists), "PREPARE did not run");
            AbortDeployment abort = new AbortDeployment();
            abort.setTransactionId(CcmEmulator.getStartDeployment().getTransactionId());
            send("AbortDeployment", abort.toJson());
            assertTrue(waitFor(() -> ccm.getDeploymentStatus() == DeploymentStatus.Status.FAILURE), "not aborted");
            assertEquals("FAILURE", DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext().getDeploymentStatus());
        } finally {
            // The normal script goes back in place even when an assertion fails, so later tests
            // are not held by the sleeping wrapper.
            installApplyScript(new File("stubs/src/main/perl/policy_apply.pl"));
            hanging.delete();
            started.delete();
        }
    }

    @Test
    void aManualRollbackFromTheManagerLoadsTheConfigurationOfBeforeTheLastDeployment() throws Exception {
        // the last deployment (hostname fw-test), then the manager's rollback bundle in the deploy
        // folder and, unpacked beside it, the engine's configuration the bundle saved before it
        ccm.sendStartDeploymentMessage();
        assertTrue(waitFor(() -> ccm.getDeploymentStatus() == DeploymentStatus.Status.SUCCESS), "no deployment");
        File deploy = new File(NgfwRoot.get(), "var/cisco/deploy");
        // The backup written into pkg holds the configuration the rollback must load; its hostname
        // differs from the deployed one, so the engine's log shows which was applied.
        NgfwRoot.write(new File(deploy, "pkg/running-config-backup.txt"), "hostname fw-before\nCryptochecksum: 0\n");
        // The bundle packs the deploy folder's db and pkg under the manual rollback name; waitFor
        // blocks until tar is done, and its exit code is not checked.
        new ProcessBuilder("tar", "czf", "12345-manual-rollback-policy-bundle.tgz", "db", "pkg").directory(deploy).start().waitFor();
        StartDeployment rollback = CcmEmulator.getStartDeployment();
        rollback.setDeploymentType("MANUAL_ROLLBACK");
        // Reset, so the wait below cannot be satisfied by the SUCCESS of the deployment just
        // before.
        ccm.setDeploymentStatus(DeploymentStatus.Status.UNKNOWN);
        // Sent through send with only the type changed, on the same channel as an ordinary start.
        send(CcmEmulator.START_DEPLOYMENT, rollback.toJson());
        assertTrue(waitFor(() -> ccm.getDeploymentStatus() == DeploymentStatus.Status.SUCCESS
                || ccm.getDeploymentStatus() == DeploymentStatus.Status.FAILURE), "no final DeploymentStatus");
        assertEquals(DeploymentStatus.Status.SUCCESS, ccm.getDeploymentStatus());
        // the engine's configuration cleared and loaded from the saved one
        assertTrue(Files.readString(new File(NgfwRoot.get(), "lina.log").toPath())
                .contains("clear configure all\nclear config service-policy\nclear config policy-map\nclear config class-map\nhostname fw-before\n"));
    }

    @Test
    @Order(Integer.MAX_VALUE - 2)
    void anHaJoinDeploymentOnASingleUnitRunsItsWorkflow() throws Exception {
        File policyDb = new File(NgfwRoot.get(), CcmEmulator.getStartDeployment().getDeploymentPath() + "/policy_deployment.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + policyDb); Statement st = c.createStatement()) {
            // The row makes the next deployment a BECOME_HA_PRIMARY join with the named peer; the
            // finally block deletes it so later deployments are single-device again.
            st.execute("INSERT INTO multi_device_deploy_type VALUES ('BECOME_HA_PRIMARY', 'fw-peer')");
        }
        try {
            ccm.sendStartDeploymentMessage();
            assertTrue(waitFor(() -> ccm.getDeploymentStatus() == DeploymentStatus.Status.SUCCESS
                    || ccm.getDeploymentStatus() == DeploymentStatus.Status.FAILURE), "no final DeploymentStatus");
            assertEquals(DeploymentStatus.Status.SUCCESS, ccm.getDeploymentStatus());
            DeploymentContextRecord saved = DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext();
            // Type, mode and status joined into one string, so a single assertion reports all
            // three.
            assertEquals("BECOME_HA_PRIMARY SINGLE_DEVICE_MODE SUCCESS", saved.getDeploymentType() + " "
                    + saved.getDeploymentMode() + " " + saved.getDeploymentStatus());
        } finally {
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + policyDb); Statement st = c.createStatement()) {
                st.execute("DELETE FROM multi_device_deploy_type");
            }
        }
    }

    @Test
    @Order(Integer.MAX_VALUE - 1)
    void afterARestartTheHaActiveUnitDeploysWithItsPeer() throws Exception {
        // the bundle the manager sends with a deployment, which the active stages on the engine's
        // flash for its peer
        File deploy = new File(NgfwRoot.get(), "var/cisco/deploy");
        // Packed into policy-bundle.tgz in the deploy folder, from the db folder that the earlier
        // deployments left.
        new ProcessBuilder("tar", "czf", "policy-bundle.tgz", "db").directory(deploy).start().waitFor();
        new File(NgfwRoot.get(), "mnt/disk0").mkdirs();
        // The engine restarts in HA_ACTIVE mode, which the saved deployment mode must then read.
        LinaEmulatorTest.stop(lina);
        lina = LinaEmulatorTest.start(LinaEmulator.HA_ACTIVE);
        // as AppLauncher restarts it when ngfw.properties drops it and, a moment later, lists it
        // again: the launcher stops the running one and starts a new one
        String name = dispatcher.getClass().getName();
        AppLauncher.removeApp(name);
        // Two seconds pass between removing the old instance and starting a new one, created
        // afresh from the class name rather than reused.
        Thread.sleep(2000);
        dispatcher = (NgfwApplication) Class.forName(name).getDeclaredConstructor().newInstance();
        AppLauncher.updateAppsMapForOnbox(name, dispatcher);
        dispatcher.start();
        ccm.sendStartDeploymentMessage();
        assertTrue(waitFor(() -> ccm.getDeploymentStatus() == DeploymentStatus.Status.SUCCESS
                || ccm.getDeploymentStatus() == DeploymentStatus.Status.FAILURE), "no final DeploymentStatus");
        DeploymentContextRecord saved = DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext();
        assertEquals("HA_ACTIVE", saved.getDeploymentMode());
        // The stored status and the reported one must agree before the last assertion demands
        // SUCCESS.
        assertEquals(saved.getDeploymentStatus(), ccm.getDeploymentStatus().toString());
        assertEquals(DeploymentStatus.Status.SUCCESS, ccm.getDeploymentStatus());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void aFailedHaActiveDeploymentRunsItsRollback() throws Exception {
        // The apply script fails PREPARE and logs each step; the rollback's step is ROLLBACK.
        new ProcessBuilder("tar", "czf", "policy-bundle.tgz", "db").directory(new File(NgfwRoot.get(), "var/cisco/deploy")).start().waitFor();
        File standIn = new File(NgfwRoot.get(), "usr/local/sf/bin/policy_apply_standin.pl");
        Files.copy(new File("stubs/src/main/perl/policy_apply.pl").toPath(), standIn.toPath(), StandardCopyOption.REPLACE_EXISTING);
        standIn.setExecutable(true);
        File failing = File.createTempFile("policy_apply", ".sh");
        File steps = new File(failing + ".steps");
        // The wrapper appends each step name it is called with to the steps file, exits 2 on
        // PREPARE and hands any other step to the copied script.
        NgfwRoot.write(failing, "#!/bin/sh\necho \"$2\" >> " + steps + "\nif [ \"$2\" = PREPARE ]; then exit 2; fi\nexec "
                + standIn + " \"$@\"\n");
        installApplyScript(failing);
        try {
            ccm.sendStartDeploymentMessage();
            // the dispatcher reports the status once the rollback has run
            assertTrue(waitFor(() -> ccm.getDeploymentStatus() == DeploymentStatus.Status.FAILURE), "no FAILURE");
            // Exactly two lines: the failed PREPARE and then ROLLBACK, with no other step run.
            assertEquals("PREPARE\nROLLBACK\n", Files.readString(steps.toPath()));
        } finally {
            installApplyScript(new File("stubs/src/main/perl/policy_apply.pl"));
            failing.delete();
            steps.delete();
        }
    }

    /** Sends as the manager does, on the dispatcher's request channel (CcmEmulator sends no abort). */
    private static void send(String name, String json) {
        // The name is mapped to START_DEPLOYMENT's channel in the handler's own map, and the entry
        // stays there for later calls.
        Map<String, String> channels = ccm.getCommunicationHandler().getMsgChannelMap();
        channels.put(name, channels.get(CcmEmulator.START_DEPLOYMENT));
        MessageType message = new MessageType();
        message.setName(name);
        message.setContent(json);
        ccm.getCommunicationHandler().sendMsg(message);
    }

    /** The box's application apply script, where the dispatcher runs it. */
    private static void installApplyScript(File from) throws Exception {
        // The dispatcher runs the script at this path under the root, so each install overwrites
        // it and marks it executable.
        File script = new File(NgfwRoot.get(), "usr/local/sf/bin/policy_apply.pl");
        script.getParentFile().mkdirs();
        Files.copy(from.toPath(), script.toPath(), StandardCopyOption.REPLACE_EXISTING);
        script.setExecutable(true);
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times at 100 ms, about 60 s, stopping as soon as the condition holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // Read once more, so a condition that turned true during the last sleep still counts.
        return condition.getAsBoolean();
    }
}
