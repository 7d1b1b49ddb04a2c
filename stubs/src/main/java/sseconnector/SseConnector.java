// Stand-in (not the real program) for the local cloud connector: service registry, websocket proxy and REST API.
package sseconnector;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Stand-in for the local cloud connector that the CSD agent reaches on this machine (not the real
 * connector). It serves the service registry (GET .../services/registry, naming each registered
 * service's "Events" api url) and the websocket proxy (.../services/wsproxy), which takes a
 * device's socket for the url given in the X-WebSocket-Proxy-To header. No cloud service is
 * reached: the far end of a proxied socket is the caller of this class, who sends requests with
 * send() and takes the device's replies with nextText() and its files with nextFile(); main() does
 * the same on the console.
 * <p>
 * Beside them it serves the connector's REST API below /api/ that the web application's cloud
 * services call (connector.baseUrl.location): the device's contexts, created, read, listed,
 * updated and deleted, their status (INIT when created, ENROLLED once an activation brought a
 * well-formed enrollment token, 32 hexadecimal digits), and each context's messaging endpoint,
 * which takes the messages of an enrolled context and prints them. No cloud is reached.
 */
public class SseConnector {

    public static final String REGISTRY_PATH = "/v1/contexts/default/services/registry";
    public static final String PROXY_PATH = "/v1/contexts/default/services/wsproxy";
    public static final String PROXY_HEADER = "X-WebSocket-Proxy-To";
    /** What the far end says when a proxied socket opens. */
    public static final String CONNECTED_MESSAGE = "Server recived connection";
    /** A context path of the REST API: its id and what follows it. */
    private static final Pattern CONTEXT_PATH = Pattern.compile("/api/contexts/?([^/]*)(/.*)?");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Server server;
    private final Map<String, String> eventsUrls;
    private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> files = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> proxiedTo = new LinkedBlockingQueue<>();
    private volatile WebSocket.Connection device;
    private final Map<String, ObjectNode> contexts = new LinkedHashMap<>();

    /**
     * @param host address to listen on
     * @param port port to listen on
     * @param serviceName name of the registered service
     * @param eventsUrl url of its "Events" api, where the proxy forwards a device's socket
     */
    public SseConnector(String host, int port, String serviceName, String eventsUrl) {
        this.eventsUrls = Collections.singletonMap(serviceName, eventsUrl);
        server = new Server(new InetSocketAddress(host, port));
        WebSocketHandler proxy = new WebSocketHandler() {
            @Override
            public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
                String target = request.getHeader(PROXY_HEADER);
                if (!PROXY_PATH.equals(request.getRequestURI()) || target == null) {
                    return null;
                }
                return new DeviceSocket(target);
            }
        };
        proxy.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                Matcher context = CONTEXT_PATH.matcher(target);
                if (context.matches()) {
                    baseRequest.setHandled(true);
                    JsonNode body = "POST".equals(request.getMethod()) || "PUT".equals(request.getMethod())
                            ? JSON.readTree(request.getInputStream()) : null;
                    // the device's client names no port in its Host header: the port is this server's
                    String self = "http://" + request.getServerName() + ":" + request.getLocalPort() + "/api/contexts/";
                    contextRequest(request.getMethod(), context.group(1), context.group(2), body, self, response);
                    return;
                }
                if (!REGISTRY_PATH.equals(target) || !"GET".equals(request.getMethod())) {
                    return;
                }
                response.setContentType("application/json");
                JSON.writeValue(response.getOutputStream(), registry());
                baseRequest.setHandled(true);
            }
        });
        server.setHandler(proxy);
    }

    private Map<String, Object> registry() {
        List<Object> services = new ArrayList<>();
        for (Map.Entry<String, String> e : eventsUrls.entrySet()) {
            Map<String, Object> api = new LinkedHashMap<>();
            api.put("type", "Events");
            api.put("url", e.getValue());
            Map<String, Object> service = new LinkedHashMap<>();
            service.put("name", e.getKey());
            service.put("apis", Collections.singletonList(api));
            services.add(service);
        }
        return Collections.singletonMap("services", services);
    }

    /** Answers a request of the REST API on the context id (empty for the list) and the path after it. */
    private synchronized void contextRequest(String method, String id, String rest, JsonNode body, String self,
            HttpServletResponse response) throws IOException {
        ObjectNode context = contexts.get(id);
        Object answer = null;
        int code = HttpServletResponse.SC_OK;
        if (id.isEmpty() && "GET".equals(method)) {
            answer = contexts.values();
        } else if (id.isEmpty() && "POST".equals(method)) {
            // the connector holds one context for the device
            code = contexts.containsKey("default") ? HttpServletResponse.SC_CONFLICT : HttpServletResponse.SC_CREATED;
            if (code == HttpServletResponse.SC_CREATED) {
                answer = newContext("default", body, self);
            }
        } else if (context == null) {
            code = HttpServletResponse.SC_NOT_FOUND;
        } else if (rest == null && "GET".equals(method)) {
            answer = context;
        } else if (rest == null && "PUT".equals(method)) {
            context.set("clientInfo", body.get("clientInfo"));
            context.set("settings", body.get("settings"));
            answer = context;
        } else if (rest == null && "DELETE".equals(method)) {
            contexts.remove(id);
            code = HttpServletResponse.SC_NO_CONTENT;
        } else if ("/status".equals(rest) && "GET".equals(method)) {
            answer = context.get("status");
        } else if ("/activations".equals(rest) && "POST".equals(method)) {
            ObjectNode registration = registration(context);
            String token = body.path("token").asText();
            if (!"INIT".equals(registration.get("status").asText())) {
                code = HttpServletResponse.SC_CONFLICT;
            } else if (!token.matches("[0-9A-Fa-f]{32}")) {
                code = HttpServletResponse.SC_BAD_REQUEST;
            } else {
                registration.put("status", "ENROLLED").put("description", "Device has been enrolled");
            }
        } else if ("/services/messaging".equals(rest) && "POST".equals(method)) {
            boolean enrolled = "ENROLLED".equals(registration(context).get("status").asText());
            code = enrolled ? HttpServletResponse.SC_ACCEPTED : HttpServletResponse.SC_CONFLICT;
            if (enrolled) {
                System.out.println("message received for context " + id + ": " + body);
            }
        } else {
            code = HttpServletResponse.SC_NOT_FOUND;
        }
        response.setStatus(code);
        if (answer != null) {
            response.setContentType("application/json");
            JSON.writeValue(response.getOutputStream(), answer);
        }
    }

    /** The registration of a context: its status's first exchange, INIT until an activation enrolls it. */
    private static ObjectNode registration(ObjectNode context) {
        return (ObjectNode) context.get("status").get("exchange").get(0);
    }

    /** A new context of the device's registration request, not yet enrolled. */
    private ObjectNode newContext(String id, JsonNode request, String self) {
        ObjectNode context = JSON.createObjectNode().put("id", id);
        context.set("clientInfo", request.get("clientInfo"));
        context.set("settings", request.get("settings"));
        context.putObject("status").putArray("exchange").addObject()
                .put("type", "registration").put("status", "INIT").put("description", "The context has been created");
        context.putArray("endpoints").addObject().put("type", "urn:services:messaging").put("uri", self + id + "/services/messaging");
        contexts.put(id, context);
        return context;
    }

    public void start() throws Exception {
        server.start();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** Sends a text message to the connected device. */
    public void send(String message) throws IOException {
        WebSocket.Connection connection = device;
        if (connection == null || !connection.isOpen()) {
            throw new IOException("no device connected");
        }
        connection.sendMessage(message);
    }

    /** Next text message from the device, or null after timeoutMillis. */
    public String nextText(long timeoutMillis) throws InterruptedException {
        return texts.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Next whole binary message (a file) from the device, or null after timeoutMillis. */
    public byte[] nextFile(long timeoutMillis) throws InterruptedException {
        return files.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Url named by the next device that connects through the proxy, or null after timeoutMillis. */
    public String nextConnection(long timeoutMillis) throws InterruptedException {
        return proxiedTo.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** One proxied socket: text messages are taken whole, binary ones gathered frame by frame. */
    private class DeviceSocket implements WebSocket.OnTextMessage, WebSocket.OnFrame {
        private final String target;
        private FrameConnection frames;
        private Connection connection;
        private ByteArrayOutputStream file;

        DeviceSocket(String target) {
            this.target = target;
        }

        @Override
        public void onHandshake(FrameConnection connection) {
            this.frames = connection;
        }

        @Override
        public void onOpen(Connection connection) {
            this.connection = connection;
            device = connection;
            proxiedTo.add(target);
            try {
                connection.sendMessage(CONNECTED_MESSAGE);
            } catch (IOException e) {
                connection.close();
            }
        }

        @Override
        public boolean onFrame(byte flags, byte opcode, byte[] data, int offset, int length) {
            boolean binary = frames.isBinary(opcode);
            if (!binary && !(frames.isContinuation(opcode) && file != null)) {
                return false;
            }
            if (binary) {
                file = new ByteArrayOutputStream();
            }
            file.write(data, offset, length);
            if (frames.isMessageComplete(flags)) {
                files.add(file.toByteArray());
                file = null;
            }
            return true;
        }

        @Override
        public void onMessage(String data) {
            texts.add(data);
        }

        @Override
        public void onClose(int closeCode, String message) {
            if (device == connection) {
                device = null;
            }
        }
    }

    /**
     * Runs the stand-in: args are [port [eventsUrl [fileDir]]], by default 8989, a url of this
     * stand-in and the working directory. Each line typed is sent to the device; its replies are
     * printed and its files saved in fileDir. It serves on after the input ends, until stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8989;
        String eventsUrl = args.length > 1 ? args[1] : "ws://localhost:" + port + "/cx-diagnostics/events";
        File fileDir = new File(args.length > 2 ? args[2] : ".");
        SseConnector connector = new SseConnector("localhost", port, "CX-Diagnostics-Service", eventsUrl);
        connector.start();
        System.out.println("Cloud connector stand-in on port " + port + ", proxying to " + eventsUrl);
        Thread printer = new Thread(() -> {
            try {
                int count = 0;
                while (true) {
                    String target = connector.nextConnection(100);
                    if (target != null) {
                        System.out.println("device connected for " + target);
                    }
                    String text = connector.nextText(100);
                    if (text != null) {
                        System.out.println("device: " + text);
                    }
                    byte[] data = connector.nextFile(100);
                    if (data != null) {
                        File out = new File(fileDir, "received-" + (++count) + ".tar.gz");
                        Files.write(out.toPath(), data);
                        System.out.println("device sent a file of " + data.length + " bytes: " + out);
                    }
                }
            } catch (InterruptedException | IOException e) {
                System.out.println("stopped: " + e);
            }
        });
        printer.setDaemon(true);
        printer.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.trim().isEmpty()) {
                try {
                    connector.send(line.trim());
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
        connector.server.join();
    }
}
