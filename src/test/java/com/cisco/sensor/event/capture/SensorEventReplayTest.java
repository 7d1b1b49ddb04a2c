package com.cisco.sensor.event.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.sensor.event.engine.SensorEventManager;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.query.QueryServer;
import com.cisco.smx.reporting.topn.TopNBucketRotator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The sensor event system of the eventing context (engine-sensor-onbox.xml, with its receiver on
 * 127.0.0.1:4466 and the reports of report_configs.xml), started by SensorEventManager.init as the
 * production start hook does: SensorEventSimpleClient replays the data file that ships with the
 * code to the receiver two rounds, with a rotation of the report buckets between them (and an
 * empty one before them, which fails nothing); the event server's top-N report query answers the
 * connections and bytes of each initiator of both rounds, and its event query the stored
 * connection events of an initiator.
 */
class SensorEventReplayTest {

    @Test
    void replayedEventsAreCountedInTheTopNAndStored() throws Exception {
        // The XML bean definitions are loaded before the two classes are registered and before
        // refresh, so one refresh builds the beans of engine-sensor-onbox.xml together with the
        // event bus and the manager.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:engine-sensor-onbox.xml");
            context.register(NGFWEventBus.class, SensorEventManager.class);
            context.refresh();
            // init is called by hand after refresh, as the production start hook calls it. The
            // receiver that the replays below send to is started here.
            context.getBean(SensorEventManager.class).init();
            List<Throwable> failures = new ArrayList<>();
            // Collects the exceptions that TopNBucketRotator logs. A rotation failure that is only
            // logged then still fails the test at the check after the replays.
            AbstractAppender rotations = new AbstractAppender("rotations", null, null, true, Property.EMPTY_ARRAY) {
                public void append(LogEvent event) {
                    if (event.getThrown() != null) {
                        failures.add(event.getThrown());
                    }
                }
            };
            // An appender takes no events until it is started.
            rotations.start();
            ((Logger) LogManager.getLogger(TopNBucketRotator.class)).addAppender(rotations);
            ReportEngineManager reports = (ReportEngineManager) context.getBean("reportEngineManager");
            // This rotation runs before any event, so it is the empty case. It must log no failure
            // either.
            reports.rotateStore(System.currentTimeMillis());
            String dataFile = Paths.get(getClass().getResource("/sensor/connection-events.dat").toURI()).toString();
            // Each main call is one round. Two calls with a rotation between them give the doubled
            // totals asserted below.
            String[] replay = {"--host=127.0.0.1", "--port=4466", "--datafile=" + dataFile, "--count=1"};
            SensorEventSimpleClient.main(replay);
            // The top-N query must still count the first round after its bucket is rotated here.
            reports.rotateStore(System.currentTimeMillis());
            SensorEventSimpleClient.main(replay);
            assertEquals(List.of(), failures);

            // A socket on port 0 gets a free port from the system. The socket is closed before
            // QueryServer binds that port, so another process could take it in between.
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            new QueryServer(port);
            String base = "http://127.0.0.1:" + port;
            long now = System.currentTimeMillis();
            // The window runs 3600000 ms (one hour) back and 600000 ms (ten minutes) ahead, which
            // covers both rounds.
            String range = "&startTime=" + (now - 3600000) + "&endTime=" + (now + 600000);
            // a round: two connections from 10.0.0.1 (3000 bytes in all) and one from 10.0.0.2 (1500)
            String topN = query(base, "report_type=topn&report_name=TopSourcesConfig" + range);
            Map<String, String> counts = new HashMap<>();
            for (JsonNode row : new ObjectMapper().readTree(topN).get("data").get("TopSourcesConfig")) {
                counts.put(row.get("SF_Initiator_IP").asText(), row.get("SF_Initiator_Bytes:count").asText()
                        + "/" + row.get("SF_Initiator_Bytes").asText());
            }
            // Each value is count/bytes over both rounds. The first initiator has 2 × 2 = 4
            // connections and 2 × 3000 = 6000 bytes; the second has 2 × 1 = 2 connections and 2 ×
            // 1500 = 3000 bytes.
            assertEquals(Map.of("10.0.0.1", "4/6000", "10.0.0.2", "2/3000"), counts, topN);

            String condition = "{\"op\":\"ALL\",\"items\":[{\"include\":[\"true\"],\"name\":[\"SF_Initiator_IP\"],"
                    + "\"value\":[\"10.0.0.1\"]}]}";
            JsonNode events = new ObjectMapper().readTree(query(base, "report_type=eventquery" + range + "&condition="
                    + URLEncoder.encode(condition, StandardCharsets.UTF_8))).get("data");
            // Two connections per round over two rounds make 4. The task page asks for up to 10
            // records, so all four come back and each is checked.
            assertEquals(4, events.get("total").asInt(), events.toString());
            for (JsonNode event : events.get("records")) {
                assertEquals("10.0.0.1", event.get("SF_Initiator_IP").asText(), events.toString());
            }

            // An unknown top-N report name answers 404 rather than an empty 200.
            assertEquals(404, call("GET", base + "/topn/NoSuchReport").getResponseCode());
        } finally {
            context.close();
            // Runs after close, so a rerun does not start with this run's files in ./eventing.
            FileUtils.deleteDirectory(new File("eventing"));
        }
    }

    /** Posts a query task, waits for its result and answers its first records. */
    private static String query(String base, String params) throws Exception {
        // The POST answers the task id inside its JSON body. The pattern takes the id out without
        // parsing the JSON.
        Matcher m = Pattern.compile("\"taskId\":\"([^\"]+)\"").matcher(body(call("POST", base + "/query/?" + params)));
        assertTrue(m.find());
        String task = base + "/query/" + m.group(1) + "?" + params + "&start=0&count=10";
        // Each try is a new GET. Up to 50 tries at 100 ms give about five seconds. A task still
        // not at 200 then fails in body on the final GET.
        for (int i = 0; i < 50 && call("GET", task).getResponseCode() != 200; i++) {
            Thread.sleep(100);
        }
        return body(call("GET", task));
    }

    /**
     * This only opens the connection. The request goes out when the caller first asks for the
     * response code or the body.
     */
    private static HttpURLConnection call(String method, String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode(), c.getURL().toString());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
