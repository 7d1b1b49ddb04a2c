package com.cisco.ngfw.configdispatcher.communicators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standins.ChassisRestServer;

class SspRestCallerTest {
    private static ChassisRestServer chassis;

    @BeforeAll
    static void startChassis() throws Exception {
        NgfwMgrPropUtil.loadPropertyFile("ssp-standin.properties");
        chassis = new ChassisRestServer(Integer.parseInt(NgfwMgrPropUtil.getProperty("ssp.port")),
                NgfwMgrPropUtil.getProperty("ssp.baseurl"));
        chassis.start();
    }

    @AfterAll
    static void stopChassis() {
        chassis.stop();
    }

    @Test
    void mainReadsTheChassisAtTheAddressOfItsSettings() throws Exception {
        new SspRestCaller().doPutApi("", "{\"fabricEthLan\":{\"portId\":\"Ethernet1/1\",\"adminState\":\"enabled\"}}");

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so output is captured here and the original stream restored
        // in finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            SspRestCaller.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("{\"fabricEthLan\":{\"portId\":\"Ethernet1/1\",\"adminState\":\"enabled\"}}", printed.toString().trim());
    }

    @Test
    void refusedRequestRaisesThePlatformError() {
        SspRestCaller caller = new SspRestCaller("http", "127.0.0.1", NgfwMgrPropUtil.getProperty("ssp.port"), "/elsewhere");
        Exception e = assertThrows(Exception.class, () -> caller.doGetApi("classId=fabricEthLan"));
        assertTrue(e.getMessage().contains("errorcode: 404"), e.getMessage());
    }
}
