// Stand-in (not the real program) for the local cloud connector: service registry and websocket proxy.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in for the local cloud connector that the CSD agent reaches on this machine (not the real
 * connector). It serves the service registry (GET .../services/registry, naming each registered
 * service's "Events" api url) and the websocket proxy (.../services/wsproxy), which takes a
 * device's socket for the url given in the X-WebSocket-Proxy-To header. No cloud service is
 * reached: the far end of a proxied socket is the caller of this class, who sends requests with
 * send() and takes the device's replies with nextText() and its files with nextFile(); main() does
 * the same on the console.
 */
public class SseConnector {

    public static final String REGISTRY_PATH = "/v1/contexts/default/services/registry";
    public static final String PROXY_PATH = "/v1/contexts/default/services/wsproxy";
    public static final String PROXY_HEADER = "X-WebSocket-Proxy-To";
    /** What the far end says when a proxied socket opens. */
    public static final String CONNECTED_MESSAGE = "Server recived connection";

    private final Server server;
    private final Map<String, String> eventsUrls;
    private final BlockingQueue<String> texts = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> files = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> proxiedTo = new LinkedBlockingQueue<>();
    private volatile WebSocket.Connection device;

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
                if (!REGISTRY_PATH.equals(target) || !"GET".equals(request.getMethod())) {
                    return;
                }
                response.setContentType("application/json");
                new ObjectMapper().writeValue(response.getOutputStream(), registry());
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
     * printed and its files saved in fileDir.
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
        connector.stop();
    }
}
