package com.cisco.ngfw.configdispatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.NgfwApplication;
import com.cisco.ngfw.NgfwRoot;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.messages.DeploymentStatus;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The config dispatcher started as an NgfwApplication, the way AppLauncher starts it, between
 * CcmEmulator (the manager side, in this JVM) and LinaEmulator (the engine, its own process) over
 * ZeroMQ.
 */
class ConfigDispatcherTest {
    private static Process lina;
    private static NgfwApplication dispatcher;
    private static CcmEmulator ccm;
    private static boolean wasOffBox;

    @BeforeAll
    static void start() throws Exception {
        File root = NgfwRoot.get();
        try (Connection c = NgfwRoot.connect(); Statement st = c.createStatement();
                InputStream in = ConfigDispatcherTest.class.getResourceAsStream("/configdispatcher.sql")) {
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                if (sql.contains("CREATE")) {
                    st.execute(sql);
                }
            }
        }
        try (InputStream in = ConfigDispatcherTest.class.getResourceAsStream("/phase-configuration.xml")) {
            Files.copy(in, new File(root, "var/cisco/ngfwManager/phase-configuration.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The policy deployment database of the request CcmEmulator sends: the configuration for
        // Lina and the checksum the manager expects of it.
        File policyDb = new File(root, CcmEmulator.getStartDeployment().getDeploymentPath() + "/policy_deployment.db");
        policyDb.getParentFile().mkdirs();
        policyDb.delete();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + policyDb); Statement st = c.createStatement()) {
            st.execute("CREATE TABLE multi_device_deploy_type (deployment_type TEXT, paired_device TEXT)");
            st.execute("CREATE TABLE lina_config (delta_cli TEXT, delta_cli_checksum TEXT, full_cli TEXT)");
            st.execute("INSERT INTO lina_config VALUES ('hostname fw-test', 'cf93d980 95a02fe2 74f6249b 4e6c2912', '')");
        }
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
        Field factory = AppLauncher.class.getDeclaredField("sessionFactory");
        factory.setAccessible(true);
        factory.set(null, null);
        dispatcher.start();
        ccm = new CcmEmulator();
        ccm.init();
        ccm.registerHandlersForIncomingMessage();
    }

    @AfterAll
    static void stop() throws Exception {
        ccm.disconnect();
        AppLauncher.removeApp(dispatcher.getClass().getName());
        AppLauncher.isOffBox = wasOffBox;
        LinaEmulatorTest.stop(lina);
    }

    @Test
    void linaShowCommandGetsItsAnswer() throws Exception {
        ccm.sendLinaShowCmd();
        assertTrue(waitFor(ccm::isRcvdLinaShowResponse), "no LinaShowResponse");
    }

    @Test
    void startDeploymentRunsItsWorkflowAndReportsTheStatus() throws Exception {
        ccm.sendStartDeploymentMessage();
        assertTrue(waitFor(ccm::isRcvdDeploymentStatusMessage), "no DeploymentStatus");
        // The emulator's deployment-info answer carries no configuration checksum, so the Init
        // phase stops the standalone workflow; the default rollback then restores Lina's startup
        // configuration through the emulator, and the failure goes back to the manager.
        assertEquals(DeploymentStatus.Status.FAILURE, ccm.getDeploymentStatus());
        DeploymentContextRecord saved = DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext();
        assertEquals(CcmEmulator.getStartDeployment().getTransactionId(), saved.getTransactionId());
        assertEquals("FAILURE", saved.getDeploymentStatus());
    }

    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
