package standins;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import standin.firewall.FirewallDeviceStandIn;

/**
 * Stand-in for the box's health monitor (a daemon of the box that no machine here runs). It listens
 * on loopback and answers the metric families that the web application's metric services read at
 * /hm/FAMILY of its first port and that the HPM task's CPU and memory fields read at /FAMILY of its
 * second: {"items":[{"name":FAMILY,"timestamp":SECONDS,"fields":{"value":V},"tags":{...}}]},
 * computed from this machine at each request. cpu: the use of each CPU (tag CPUn) and of all of
 * them (total) over half a second of /proc/stat; mem: total, used and used_percentage of
 * /proc/meminfo; disk_stats: size, used and used_percentage of each mounted block device (the
 * first mount of each, from /proc/mounts); interface: status and size (bytes received and sent) of
 * each interface of /proc/net/dev. The other families of the box answer no items: this machine has
 * no source for them. Any other path answers 404.
 *
 * Start: java standins.HealthMonitor HM_PORT EVENT_PORT
 */
public class HealthMonitor {
    private static final Set<String> NO_SOURCE = new HashSet<String>(Arrays.asList("snort", "critical_process",
            "deployed_configuration", "conn_stats", "ntp_server", "hit_count", "route_stats", "asp_drops", "chassis_stats",
            "flow_offload_stats", "sse_connector_states", "xtls_counters", "amp_connection_states",
            "amp_threat_grid_connection_states", "snort3_perfstats", "vpn"));
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    public HealthMonitor(int hmPort, int eventPort) throws IOException {
        listen(hmPort, "/hm/");
        listen(eventPort, "/");
    }

    private void listen(int port, String path) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> handle(exchange, exchange.getRequestURI().getPath().substring(path.length())));
        servers.add(server);
    }

    public void start() {
        servers.forEach(HttpServer::start);
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private void handle(HttpExchange exchange, String family) throws IOException {
        ArrayNode items = mapper.createArrayNode();
        try {
            if ("cpu".equals(family)) {
                cpu(items);
            } else if ("mem".equals(family)) {
                mem(items);
            } else if ("disk_stats".equals(family)) {
                disks(items);
            } else if ("interface".equals(family)) {
                interfaces(items);
            } else if (!NO_SOURCE.contains(family)) {
                ChassisRestServer.reply(exchange, 404, "{\"error\":\"no metric family " + family.replace('"', '\'') + "\"}");
                return;
            }
        } catch (IOException | InterruptedException e) {
            ChassisRestServer.reply(exchange, 500, "{\"error\":\"" + String.valueOf(e.getMessage()).replace('"', '\'') + "\"}");
            return;
        }
        ObjectNode answer = mapper.createObjectNode();
        answer.set("items", items);
        ChassisRestServer.reply(exchange, 200, mapper.writeValueAsString(answer));
    }

    /** One item: the family, the time, the value and tags given as name, value pairs. */
    private void item(ArrayNode items, String family, double value, String... tags) {
        ObjectNode item = items.addObject();
        item.put("name", family);
        item.put("timestamp", System.currentTimeMillis() / 1000);
        item.putObject("fields").put("value", value);
        ObjectNode tagNode = item.putObject("tags");
        for (int i = 0; i < tags.length; i += 2) {
            tagNode.put(tags[i], tags[i + 1]);
        }
    }

    /** The busy share of each cpu line of /proc/stat between two reads half a second apart. */
    private void cpu(ArrayNode items) throws IOException, InterruptedException {
        List<String> before = Files.readAllLines(Paths.get("/proc/stat"));
        Thread.sleep(500);
        List<String> after = Files.readAllLines(Paths.get("/proc/stat"));
        for (int i = 0; i < after.size() && after.get(i).startsWith("cpu"); i++) {
            long[] first = jiffies(before.get(i));
            long[] second = jiffies(after.get(i));
            double total = second[0] - first[0];
            double busy = total - (second[1] - first[1]);
            String name = after.get(i).split("\\s+")[0];
            item(items, "cpu", total > 0 ? busy * 100 / total : 0, "cpu", "cpu".equals(name) ? "total" : name.toUpperCase(), "process", "system");
        }
    }

    /** The total and the idle time (idle and iowait) of a cpu line. */
    private static long[] jiffies(String line) {
        String[] fields = line.trim().split("\\s+");
        long total = 0;
        for (int i = 1; i < fields.length && i <= 8; i++) {
            total += Long.parseLong(fields[i]);
        }
        return new long[] {total, Long.parseLong(fields[4]) + Long.parseLong(fields[5])};
    }

    private void mem(ArrayNode items) throws IOException {
        double total = FirewallDeviceStandIn.meminfo("MemTotal:");
        double available = FirewallDeviceStandIn.meminfo("MemAvailable:");
        item(items, "mem", total, "mem", "total");
        item(items, "mem", total - available, "mem", "used");
        item(items, "mem", total > 0 ? (total - available) * 100 / total : 0, "mem", "used_percentage");
    }

    private void disks(ArrayNode items) throws IOException {
        Set<String> seen = new HashSet<String>();
        for (String line : Files.readAllLines(Paths.get("/proc/mounts"))) {
            String[] fields = line.split(" ");
            if (!fields[0].startsWith("/dev/") || !seen.add(fields[0])) {
                continue;
            }
            String disk = Paths.get(fields[0]).getFileName().toString();
            String mountedOn = fields[1].replace("\\040", " ");
            FileStore store = Files.getFileStore(Paths.get(mountedOn));
            double size = store.getTotalSpace();
            double used = size - store.getUnallocatedSpace();
            item(items, "disk_stats", size, "disk_stats", disk, disk, "size", "mounted_on", mountedOn);
            item(items, "disk_stats", used, "disk_stats", disk, disk, "used", "mounted_on", mountedOn);
            item(items, "disk_stats", size > 0 ? used * 100 / size : 0, "disk_stats", disk, disk, "used_percentage", "mounted_on", mountedOn);
        }
    }

    /** Each interface of /proc/net/dev: whether it is up, and its bytes received and sent. */
    private void interfaces(ArrayNode items) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get("/proc/net/dev"));
        for (String line : lines.subList(2, lines.size())) {
            String name = line.substring(0, line.indexOf(':')).trim();
            String[] counters = line.substring(line.indexOf(':') + 1).trim().split("\\s+");
            NetworkInterface nic = NetworkInterface.getByName(name);
            item(items, "interface", nic != null && nic.isUp() ? 1 : 0, "interface", name, name, "status", "interface_name", name);
            item(items, "interface", Double.parseDouble(counters[0]) + Double.parseDouble(counters[8]),
                    "interface", name, name, "size", "interface_name", name);
        }
    }

    public static void main(String[] args) throws IOException {
        HealthMonitor monitor = new HealthMonitor(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        monitor.start();
        System.out.println("Health monitor stand-in listening on 127.0.0.1:" + args[0] + " (/hm/FAMILY) and 127.0.0.1:" + args[1] + " (/FAMILY)");
    }
}
