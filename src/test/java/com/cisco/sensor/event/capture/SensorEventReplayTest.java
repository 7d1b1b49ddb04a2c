package com.cisco.sensor.event.capture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.sensor.reporting.SensorReportEngineManager;
import com.cisco.smx.common.util.LinuxSystemCommand;
import com.cisco.smx.eventing.engine.store.PartitionReader;
import com.cisco.smx.eventing.engine.store.RecordHandler;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.store.ReportStore;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.lucene.search.MatchAllDocsQuery;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SensorEventSimpleClient replays the framed connection events of a data file to the sensor
 * event receiver on this machine; the sensor report engine manager counts them, and a rotation
 * writes its top-N records into the report store.
 */
class SensorEventReplayTest {

    @TempDir
    Path dir;

    @Test
    void replayedEventsLandInTheReportStore() throws Exception {
        long interval = 5 * 60 * 1000L;
        ReportStore store = new ReportStore("report5MinStore", dir.toString(), new LinuxSystemCommand(), false,
                QueryRecord.Type.TOPN, new Vector<Long>(List.of(interval)), null, false);
        SensorEventReceiver receiver = new SensorEventReceiver("127.0.0.1", 0);
        receiver.connect();
        SensorReportEngineManager manager = new SensorReportEngineManager("reportEngineManager", List.of(store),
                List.of(interval), List.of(0L), false, new ReportEngineParameters(), null, null, receiver);
        manager.addReportEngine("TopInitiators", "SF_Initiator_IP",
                Collections.singletonMap("SF_Initiator_Bytes", List.of("sum")));
        manager.setReportInitialized(true);
        Thread engine = new Thread(manager);
        engine.setDaemon(true);
        engine.start();

        String dataFile = Paths.get(getClass().getResource("/sensor/connection-events.dat").toURI()).toString();
        SensorEventSimpleClient.main(new String[] {"--host=127.0.0.1", "--port=" + receiver.getLocalPort(),
                "--datafile=" + dataFile, "--count=1"});

        String topN = manager.getTopN("TopInitiators").toString();
        assertTrue(topN.contains("10.0.0.1") && topN.contains("3000") && topN.contains("10.0.0.2"), topN);

        manager.rotateStore(System.currentTimeMillis());
        File partition = new File(store.getFullPath());
        List<String> stored = new ArrayList<String>();
        PartitionReader.getReader(store, partition.getParentFile().getName(), partition.getName())
                .search(new MatchAllDocsQuery(), null, true, new RecordHandler() {
                    public boolean processRecord(QueryRecord record) {
                        stored.add(record.asDisplayableRec().toString());
                        return true;
                    }

                    public boolean countHit() {
                        return true;
                    }
                }, 0);
        assertTrue(stored.toString().contains("10.0.0.1") && stored.toString().contains("3000"), stored.toString());
        assertEquals(1, stored.stream().filter(r -> r.contains("10.0.0.2")).count(), stored.toString());
    }
}
