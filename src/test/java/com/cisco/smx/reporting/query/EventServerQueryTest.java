/*
 * Wires a store, an event query manager and a report engine manager with one top-N engine into the
 * event system, writes three events, and starts a QueryServer on a free local port. A GET of the
 * top-N report must list both sources. An event query is then created by POST, whose JSON reply
 * carries a task id. The task URL is polled until it stops answering 204, and then its records are
 * fetched. The store is committed and the components are registered before any request is made.
 */
package com.cisco.smx.reporting.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.common.util.LinuxSystemCommand;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.regenerate.EventTypeSpecificMethodManager;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Events stored in the event store and counted by a top-N report engine come back through the
 * event server's dispatchers: a top-N request, and an event query task (POST, then GET).
 */
class EventServerQueryTest {

    @TempDir
    Path dir;

    @Test
    void topNAndEventQueryReturnWhatWasStored() throws Exception {
        Store store = new Store("events", dir.resolve("events").toString(), new LinuxSystemCommand(), false,
                QueryRecord.Type.EVENT, null, null, false, false, false);
        EventQueryManager eventQueryManager = new EventQueryManager("eventQueryManager", 5, 100,
                dir.resolve("cache").toString());
        eventQueryManager.setStore(store);
        ReportEngineManager reportEngineManager = new ReportEngineManager("reportEngineManager", null, null, null,
                false, new ReportEngineParameters());
        // The TopSources engine groups by Flow_SrcIp and counts Flow_Protocol, the two fields each
        // event below carries.
        reportEngineManager.addReportEngine("TopSources", "Flow_SrcIp",
                Collections.singletonMap("Flow_Protocol", List.of("count")));
        EventTypeSpecificMethodManager.getInstance().setComponents(new ConcurrentHashMap<>());
        EvEventSystem.getInstance().setComponents(Map.of("eventRegenManager", EventTypeSpecificMethodManager.getInstance(),
                "eventQueryManager", eventQueryManager, "reportEngineManager", reportEngineManager));

        long now = System.currentTimeMillis();
        // Two events share the first address and one has the second, so the store holds three
        // records, which the total asserted at the end counts.
        for (String source : new String[] {"10.1.2.3", "10.1.2.3", "10.1.2.4"}) {
            Event ev = new Event();
            ev.setRecvTime(now);
            ev.setEventTypeId(EvTypeIdUtils.getEvTypeId(EvType.FALCON_EVENT, 1));
            ev.addField(new IpAddressEvField(EvFieldCatalogConsts.Flow_SrcIp, source));
            ev.addField(new IntEvField(EvFieldCatalogConsts.Flow_Protocol, 6));
            store.processQueryRecord(ev);
            // Each event goes both to the store, which the event query manager searches, and to
            // the report engine manager, which serves the top-N request.
            reportEngineManager.processEvent(ev);
        }
        store.commit();

        int port;
        // Binding port 0 and closing the socket at once yields a free port number for the server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Nothing else is called on the QueryServer, so the requests below work only if
        // construction itself starts it listening.
        new QueryServer("127.0.0.1", port, 5, 10, new EventServerRequestHandler(), null);
        String base = "http://127.0.0.1:" + port;

        String topN = call("GET", base + "/topn/TopSources", 200);
        assertTrue(topN.contains("10.1.2.3") && topN.contains("10.1.2.4"), topN);

        // The window runs from one minute before now to one minute after, covering the receive
        // time of all three events.
        String created = call("POST", base + "/query/?report_type=eventquery&startTime=" + (now - 60000)
                + "&endTime=" + (now + 60000), 200);
        // The task id is taken from the JSON reply with a regex on the taskId key rather than a
        // JSON parser.
        Matcher m = Pattern.compile("\"taskId\":\"([^\"]+)\"").matcher(created);
        assertTrue(m.find(), created);
        String taskUrl = base + "/query/" + m.group(1) + "?report_type=eventquery";
        int status = 204;
        // A 204 answer means the result is not ready yet. There are up to 50 polls 100 ms apart,
        // about 5 seconds.
        for (int i = 0; i < 50 && status == 204; i++) {
            Thread.sleep(100);
            status = status(taskUrl);
        }
        assertEquals(200, status);
        // Start 0 and count 10 fit all three records in one page.
        String records = call("GET", taskUrl + "&start=0&count=10", 200);
        assertTrue(records.contains("\"total\":3"), records);
        assertTrue(records.contains("10.1.2.4"), records);
    }

    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Only the status code is read, not the body, which is all the polling loop needs.
        return c.getResponseCode();
    }

    private static String call(String method, String url, int expected) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The status is checked before the body is read, because getInputStream throws for error
        // statuses.
        assertEquals(expected, c.getResponseCode(), url);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
