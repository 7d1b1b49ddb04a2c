/*
 * Stand-in for a managed firewall device (not part of the product): a small HTTPS server on this
 * machine that answers the health monitor's device manager handler request and its CLI requests
 * the way the device does, with the values of the machine it runs on (processor load, memory,
 * uptime, TCP connections, network interface counters from /proc). Requests need the basic
 * credentials it was started with; a wrong one gets 401. Its certificate is made at start with
 * the JDK keytool.
 *
 * Start: java standin.firewall.FirewallDeviceStandIn <port> <username> <password>
 */
package standin.firewall;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FirewallDeviceStandIn {

    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final String expectedAuthorization;
    private final long startMillis = System.currentTimeMillis();

    public FirewallDeviceStandIn(int port, String username, String password) throws Exception {
        expectedAuthorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/admin/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        File dir = Files.createTempDirectory("firewall-standin").toFile();
        File store = new File(dir, "device.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "device", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String body;
        int status = 200;
        if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            body = "";
        } else if (path.startsWith("/admin/asdm_handler")) {
            body = healthReport();
        } else if (path.startsWith("/admin/exec/")) {
            body = cli(URLDecoder.decode(path.substring("/admin/exec/".length()), "UTF-8"));
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private String cli(String command) {
        // Only the command show failover gets an answer, and it is a fixed one saying failover is
        // off; every other command gets the invalid-input error, whereas a real device runs each
        // command it knows.
        if (command.equals("show failover")) {
            return "Failover Off\nFailover unit Primary\nFailover LAN Interface: not Configured\n";
        }
        return "ERROR: % Invalid input detected at '^' marker.\n";
    }

    /**
     * The device manager handler report: one '|' separated line per metric.
     */
    String healthReport() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The version reported is that of the running Java runtime, not a device software version.
        sb.append("VERSION|SW|").append(System.getProperty("java.version")).append('\n');
        double load = ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage();
        int cpus = Runtime.getRuntime().availableProcessors();
        sb.append("CPU|").append(Math.min(100, Math.max(0, (int) Math.round(load * 100 / cpus)))).append('\n');
        long total = meminfo("MemTotal:");
        long free = meminfo("MemAvailable:");
        sb.append("MEM|FREE|").append(free).append("|USED|").append(total - free).append('\n');
        long uptime = (System.currentTimeMillis() - startMillis) / 1000;
        sb.append("UPTIME|").append(uptime).append("|CONFIG_MOD|0|CONFIG_SAVED|0\n");
        // The connection count is the number of lines of /proc/net/tcp after its header, so it
        // covers only IPv4 TCP sockets in any state, and the maximum repeats the current count.
        long conns = Files.readAllLines(Paths.get("/proc/net/tcp")).size() - 1;
        sb.append("CONN|CURRENT|").append(conns).append("|MAX|").append(conns).append('\n');
        // The translation, performance and failover lines are fixed values here, where a device
        // reports its own.
        sb.append("XLATE|CURRENT|0|MAX|0\n");
        sb.append("PERFMON|XLATES|0|CONNECTIONS|0\n");
        sb.append("FOVER|NOT_CONFIGURED\n");
        List<String> dev = Files.readAllLines(Paths.get("/proc/net/dev"));
        // Each interface is reported up and up, with the literal words IP and MASK in place of an
        // address, and with all rates at 0.
        for (String line : dev.subList(2, dev.size())) {
            String[] nameAndCounters = line.trim().split(":", 2);
            String[] c = nameAndCounters[1].trim().split("\\s+");
            // receive: bytes packets errs drop fifo frame compressed multicast; transmit: bytes packets errs drop fifo colls
            sb.append("INTERFACE|").append(nameAndCounters[0].trim()).append("|up|up|IP|MASK")
                    .append("|IBC|").append(c[0]).append("|OBC|").append(c[8])
                    .append("|IPC|").append(c[1]).append("|OPC|").append(c[9])
                    .append("|DPC|").append(Long.parseLong(c[3]) + Long.parseLong(c[11]))
                    .append("|IBR|0|OBR|0|IPR|0|OPR|0")
                    .append("|RB|").append(c[7])
                    .append("|CRC|").append(c[2]).append("|FRM|").append(c[5]).append("|OR|").append(c[4]).append("|UR|").append(c[12])
                    .append("|COLL|").append(c[13]).append("|LCOLL|0\n");
        }
        sb.append("METRICS_INFO|END\n");
        return sb.toString();
    }

    /** The value in bytes of a line of /proc/meminfo (its key with the colon), 0 when there is none. */
    public static long meminfo(String key) throws IOException {
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith(key)) {
                return Long.parseLong(line.substring(key.length()).trim().split("\\s+")[0]) * 1024;
            }
        }
        return 0;
    }

    public static void main(String[] args) throws Exception {
        FirewallDeviceStandIn device = new FirewallDeviceStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        device.start();
        System.out.println("Firewall device stand-in listening on 127.0.0.1:" + device.getPort());
    }
}
