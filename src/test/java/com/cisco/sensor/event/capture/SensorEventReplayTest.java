package com.cisco.sensor.event.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.sensor.event.engine.SensorEventManager;
import com.cisco.smx.reporting.query.QueryServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The sensor event system of the eventing context (engine-sensor-onbox.xml, with its receiver on
 * 127.0.0.1:4466 and the reports of report_configs.xml), started by SensorEventManager.init as the
 * production start hook does: SensorEventSimpleClient replays the data file that ships with the
 * code to the receiver, and the event server's top-N answers the connections and bytes of each
 * initiator counted from it.
 */
class SensorEventReplayTest {

    @Test
    void replayedEventsAreCountedInTheTopN() throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        try {
            new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:engine-sensor-onbox.xml");
            context.register(NGFWEventBus.class, SensorEventManager.class);
            context.refresh();
            context.getBean(SensorEventManager.class).init();
            String dataFile = Paths.get(getClass().getResource("/sensor/connection-events.dat").toURI()).toString();
            SensorEventSimpleClient.main(new String[] {"--host=127.0.0.1", "--port=4466", "--datafile=" + dataFile,
                    "--count=1"});

            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            new QueryServer(port);
            String topN = "";
            for (int i = 0; i < 100 && !topN.contains("10.0.0.2"); i++) {
                Thread.sleep(100);
                topN = get("http://127.0.0.1:" + port + "/topn/TopSourcesConfig");
            }
            // the file holds two connections from 10.0.0.1 (3000 bytes in all) and one from 10.0.0.2 (1500)
            Map<String, String> counts = new HashMap<>();
            for (JsonNode row : new ObjectMapper().readTree(topN).get("data").get("TopSourcesConfig")) {
                counts.put(row.get("SF_Initiator_IP").asText(), row.get("SF_Initiator_Bytes:count").asText()
                        + "/" + row.get("SF_Initiator_Bytes").asText());
            }
            assertEquals(Map.of("10.0.0.1", "2/3000", "10.0.0.2", "1/1500"), counts, topN);
        } finally {
            context.close();
            FileUtils.deleteDirectory(new File("eventing"));
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode(), url);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
