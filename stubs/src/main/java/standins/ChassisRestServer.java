/*
 * Serves an in-memory JSON store on the loopback address: a PUT or POST body must be a JSON
 * object, and each of its fields is stored by key, replacing any earlier value. A GET returns only
 * the stored keys named by classId query parameters. Any request without a non-empty TOKEN header
 * gets 401, and HealthMonitor reuses reply for its own answers.
 */
package standins;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the chassis REST API that the config dispatcher calls through SspRestCaller (the
 * chassis is a device that cannot be had here). It listens on loopback only and keeps chassis
 * objects in memory by class id: PUT or POST a JSON object whose fields are class ids stores them,
 * and GET with "classId=A&amp;classId=B" answers a JSON object with the stored classes asked for.
 * A request without the TOKEN header is refused with "Authorization required".
 *
 * Start: java standins.ChassisRestServer PORT [BASE_PATH]
 */
public class ChassisRestServer {
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, JsonNode> objects = new ConcurrentHashMap<String, JsonNode>();
    private final HttpServer server;

    public ChassisRestServer(int port, String basePath) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(basePath == null || basePath.isEmpty() ? "/" : basePath, this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String token = exchange.getRequestHeaders().getFirst("TOKEN");
            if (token == null || token.isEmpty()) {
                reply(exchange, 401, "{\"error\":\"Authorization required\"}");
                return;
            }
            String method = exchange.getRequestMethod();
            if ("PUT".equals(method) || "POST".equals(method)) {
                JsonNode body = mapper.readTree(readAll(exchange.getRequestBody()));
                if (body == null || !body.isObject()) {
                    reply(exchange, 400, "{\"error\":\"a JSON object of class ids is expected\"}");
                    return;
                }
                Iterator<Map.Entry<String, JsonNode>> fields = body.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    objects.put(field.getKey(), field.getValue());
                }
                reply(exchange, 200, "{\"status\":\"ok\"}");
            } else if ("GET".equals(method)) {
                ObjectNode result = mapper.createObjectNode();
                String query = exchange.getRequestURI().getQuery();
                if (query != null) {
                    for (String param : query.split("&")) {
                        String[] pair = param.split("=", 2);
                        if (pair.length == 2 && "classId".equals(pair[0]) && objects.containsKey(pair[1])) {
                            result.set(pair[1], objects.get(pair[1]));
                        }
                    }
                }
                reply(exchange, 200, mapper.writeValueAsString(result));
            } else {
                reply(exchange, 405, "{\"error\":\"method not allowed\"}");
            }
        } catch (IOException e) {
            reply(exchange, 400, "{\"error\":\"" + e.getMessage().replace('"', '\'') + "\"}");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ChassisRestServer server = new ChassisRestServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "/");
        server.start();
        System.out.println("Chassis REST stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
