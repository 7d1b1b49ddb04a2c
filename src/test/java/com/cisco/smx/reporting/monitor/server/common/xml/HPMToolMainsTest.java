/*
 * Runs the main methods of two HPM tools and checks what they print to standard output. runMain
 * swaps System.out for an in-memory buffer for one call. The inventory test points the inventory
 * manager at a temporary, edited copy of a bundled XML resource through the TEST_MODE system
 * property. It then clears the property and reloads the singleton.
 */
package com.cisco.smx.reporting.monitor.server.common.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.reporting.monitor.server.vpn.parser.HPMVPNCryptoStatsParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HPMToolMainsTest {

    /**
     * The original stream is restored in finally, so a failing main cannot leave later tests
     * writing into this buffer. toString decodes the buffer with the platform default charset.
     */
    private static String runMain(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    void inventoryToolPrintsTheDeviceTypesOfTheFileItIsGiven(@TempDir Path dir) throws Exception {
        String inventory;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("HPM_Inventory.xml")) {
            inventory = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Path file = dir.resolve("inventory.xml");
        // The supported device types are widened from ASA to ASA,IPS, so output of "ASA,IPS" shows
        // the tool read this file and not the bundled resource.
        Files.write(file, inventory.replace("supportedDevTypes=\"ASA\"", "supportedDevTypes=\"ASA,IPS\"")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("TEST_MODE", file.toString());
        try {
            assertEquals("ASA,IPS", runMain(() -> HpmInventoryManager.main(new String[0])).trim());
            // These command ID lookups run after main has loaded the edited copy and check that it
            // still resolves commands by version.
            assertEquals(2000, HpmInventoryManager.getInstance().getCommandID("ASDM_HANDLER_URL", "7.2(0)"));
            assertEquals(5020, HpmInventoryManager.getInstance().getCommandID("show failover", "9.1(2)"));
        } finally {
            System.clearProperty("TEST_MODE");
            // The property is cleared before the reload, so the singleton's state is rebuilt
            // without the temporary file setting.
            HpmInventoryManager.getInstance().load();
        }
    }

    @Test
    void cryptoStatsToolParsesItsSampleOutput() {
        String out = runMain(() -> HPMVPNCryptoStatsParser.main(new String[0]));
        // The whole output is passed as the failure message, so a mismatch shows what the parser
        // printed.
        assertTrue(out.contains("RA_SSL_DECRYPTED_BYTES=908800"), out);
        assertTrue(out.contains("RA_SSL_ENCRYPTED_BYTES=17994263"), out);
    }
}
