/*
 * Drives AppLauncher through ngfw.properties under NgfwRoot's folder. One test calls loadConfig
 * twice on rewritten contents; the other runs main on a thread of its own, checks that a datagram
 * sent to the relay reaches both managers' receivers, then rewrites the file while main is still
 * running. Probe and Unstarted each open a static latch on start(), which is how the tests learn
 * that the launcher started them.
 */
package com.cisco.ngfw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * AppLauncher.main starts the applications named in ngfw.properties (here SyslogForwardHandler,
 * which reads the managers through the Hibernate session factory and relays each datagram to
 * every manager's address), and starts an application added to the file later.
 */
public class AppLauncherTest {

    public static class Probe implements NgfwApplication {
        static final CountDownLatch started = new CountDownLatch(1);

        public void start() {
            started.countDown();
        }

        public void stop() {
        }

        public List<String> getHbmFiles() {
            return null;
        }
    }

    /**
     * Kept apart from Probe so that the reload test waits on a latch no other test of this JVM can
     * have opened already; a latch opened once stays open.
     */
    public static class Unstarted implements NgfwApplication {
        static final CountDownLatch started = new CountDownLatch(1);

        public void start() {
            started.countDown();
        }

        public void stop() {
        }

        public List<String> getHbmFiles() {
            return null;
        }
    }

    @Test
    public void appLeftUnstartedByAClassThatCannotLoadStartsOnReload() throws Exception {
        File props = new File(NgfwRoot.get(), "etc/cisco/ngfw.properties");
        // The first load lists Unstarted beside a class name that cannot be loaded; nothing is
        // asserted about this load.
        NgfwRoot.write(props, "apps=com.cisco.ngfw.AppLauncherTest$Unstarted,com.cisco.NoSuchApp\n");
        AppLauncher.loadConfig();
        NgfwRoot.write(props, "apps=com.cisco.ngfw.AppLauncherTest$Unstarted\n");
        AppLauncher.loadConfig();
        // Within ten seconds of the second load, which lists only Unstarted, its start() must have
        // run.
        assertTrue(Unstarted.started.await(10, TimeUnit.SECONDS), "application started once the unloadable one is gone");
    }

    @Test
    public void launchesListedAppsAndRestartsOnChange() throws Exception {
        File root = NgfwRoot.get();
        NgfwRoot.setManagers("mgr-a", "mgr-b");
        File props = new File(root, "etc/cisco/ngfw.properties");
        NgfwRoot.write(props, "apps=com.cisco.syslog.SyslogForwardHandler\n");

        // The two receivers sit where the relay is expected to send for mgr-a and mgr-b; engine
        // sends from an ephemeral port of its own.
        try (DatagramSocket mgrA = new DatagramSocket(new InetSocketAddress("127.0.0.3", 8514));
                DatagramSocket mgrB = new DatagramSocket(new InetSocketAddress("127.0.0.4", 8514));
                DatagramSocket engine = new DatagramSocket()) {
            mgrA.setSoTimeout(20000);
            mgrB.setSoTimeout(20000);
            // main runs on its own thread so the test can keep sending while it runs; as a daemon,
            // the thread does not hold the JVM open after the test.
            Thread launcher = new Thread(() -> {
                try {
                    AppLauncher.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            launcher.setDaemon(true);
            launcher.start();

            byte[] line = "<166>%ASA-6-302013: Built outbound TCP connection".getBytes(StandardCharsets.UTF_8);
            DatagramPacket in = new DatagramPacket(new byte[1024], 1024);
            boolean relayed = false;
            // Up to 40 sends, each followed by a 500 ms wait on mgrA (about 20 s in all), because
            // a datagram sent before the relay listens is simply lost.
            for (int i = 0; i < 40 && !relayed; i++) {
                engine.send(new DatagramPacket(line, line.length, InetAddress.getByName("127.0.0.2"), 8514));
                mgrA.setSoTimeout(500);
                try {
                    mgrA.receive(in);
                    relayed = true;
                } catch (java.net.SocketTimeoutException e) {
                    // the launcher is still starting
                }
            }
            assertTrue(relayed, "datagram relayed to the first manager");
            // Only the received length is compared, since the 1024-byte buffer is longer than the
            // line.
            assertEquals(new String(line, StandardCharsets.UTF_8), new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
            mgrB.receive(in);
            assertEquals(new String(line, StandardCharsets.UTF_8), new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));

            // Rewritten while main runs; Probe must then start within 30 s with no further call
            // from the test.
            NgfwRoot.write(props, "apps=com.cisco.syslog.SyslogForwardHandler,com.cisco.ngfw.AppLauncherTest$Probe\n");
            assertTrue(Probe.started.await(30, TimeUnit.SECONDS), "application added to ngfw.properties started");
        }
    }
}
