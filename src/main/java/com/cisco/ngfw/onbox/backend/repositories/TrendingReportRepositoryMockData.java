/*
 * Stands in for the reporting backend with fixed in-memory records. getEntity chooses a builder by
 * the same case-insensitive ids as the parent and hands it a hard-coded list of timestamp/value
 * maps, so builders can produce reports without any handler query. The param argument is ignored.
 * The builders are injected into this class's own fields, separate from the parent's private ones,
 * and the parent's getEntity is fully replaced.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The repository implementation that returns mocked trending report data instead of fetching it from HPM.
 *
 */
public class TrendingReportRepositoryMockData extends TrendingReportRepository {
    /**
     * Record keys for the metric values. Each mock record stores its value under one of these
     * "<metric>:avg" names before the list reaches buildReportItem.
     */
    private static final String CPU_TREND_FIELD = "Cpu_Usage:avg";
    private static final String CPU = "cpu";
    private static final String MEMORY_TREND_FIELD = "Memory_Usage:avg";
    private static final String MEMORY = "memory";
    private static final String THROUGHPUT_TREND_FIELD = "Device_Throughput:avg";
    private static final String THROUGHPUT = "throughput";
    private static final String EVENTS_PER_SEC_TREND_FIELD = "Events_Per_Sec:avg";
    private static final String EPS = "eps";

    @Autowired
    private CPUReportBuilder cpuReportBuilder;
    @Autowired
    private MemoryUsageReportBuilder memoryUsageReportBuilder;
    @Autowired
    private EventsPerSecondReportBuilder eventsPerSecondReportBuilder;
    @Autowired
    private ThroughputReportBuilder throughputReportBuilder;
    /**
     * Instance field rather than a local: it holds whichever builder the latest getEntity call
     * chose.
     */
    private TrendingReportBuilder trendingReportBuilder;


    /**
     * The logger is created for the parent class, so this class's messages show up under
     * TrendingReportRepository's logger name.
     */
    private static Logger LOGGER = LoggerFactory.getLogger(TrendingReportRepository.class);

    @Override
    public TrendingReport getEntity(final String uuid, final RepositoryParam<?> param) {
        // Starts as an empty list. Only a matching id replaces it.
        List<Map<String, String>> records = new ArrayList<>();
        // Reset on every call so that an unmatched id reaches the null check below instead of
        // reusing the builder from an earlier call.
        trendingReportBuilder = null;
        if (CPU.equalsIgnoreCase(uuid)) {
            trendingReportBuilder = cpuReportBuilder;
            records = getCPURecords();
        } else if (MEMORY.equalsIgnoreCase(uuid)) {
            trendingReportBuilder = memoryUsageReportBuilder;
            records = getMemoryUsageRecords();
        } else if (EPS.equalsIgnoreCase(uuid)) {
            trendingReportBuilder = eventsPerSecondReportBuilder;
            records = getEPSRecords();
        } else if (THROUGHPUT.equalsIgnoreCase(uuid)) {
            trendingReportBuilder = throughputReportBuilder;
            records = getThroughputRecords();
        }

        // Same contract as the parent: an unknown or null id logs an error and returns null.
        if (trendingReportBuilder == null) {
            LOGGER.error("Invalid trending report uuid.");
            return null;
        }

        return trendingReportBuilder.buildReportItem(records);
    }

    /**
     * Five memory samples with values from 60 to 75. The list is not in ascending timestamp order:
     * 1491400800000 comes second and 1491364800000 comes last.
     */
    private List<Map<String, String>> getMemoryUsageRecords(){
        final List<Map<String, String>> records = new ArrayList<>();
        final Map<String, String> map1 = new HashMap<>();
        map1.put("timestamp", "1491372000000");
        map1.put(MEMORY_TREND_FIELD, "70");
        records.add(map1);

        final Map<String, String> map2 = new HashMap<>();
        map2.put("timestamp", "1491400800000");
        map2.put(MEMORY_TREND_FIELD, "75");
        records.add(map2);

        final Map<String, String> map3 = new HashMap<>();
        map3.put("timestamp", "1491379200000");
        map3.put(MEMORY_TREND_FIELD, "70");
        records.add(map3);

        final Map<String, String> map4 = new HashMap<>();
        map4.put("timestamp", "1491375600000");
        map4.put(MEMORY_TREND_FIELD, "75");
        records.add(map4);

        final Map<String, String> map5 = new HashMap<>();
        map5.put("timestamp", "1491364800000");
        map5.put(MEMORY_TREND_FIELD, "60");
        records.add(map5);

        return records;


    }

    /**
     * Five CPU samples with values 35 or 40, using the same timestamps as the memory list except
     * the last one, which ends in 3 instead of 0.
     */
    private List<Map<String, String>> getCPURecords(){
        final List<Map<String, String>> records = new ArrayList<>();
        final Map<String, String> map1 = new HashMap<>();
        map1.put("timestamp", "1491372000000");
        map1.put(CPU_TREND_FIELD, "35");
        records.add(map1);

        final Map<String, String> map2 = new HashMap<>();
        map2.put("timestamp", "1491400800000");
        map2.put(CPU_TREND_FIELD, "40");
        records.add(map2);

        final Map<String, String> map3 = new HashMap<>();
        map3.put("timestamp", "1491379200000");
        map3.put(CPU_TREND_FIELD, "40");
        records.add(map3);

        final Map<String, String> map4 = new HashMap<>();
        map4.put("timestamp", "1491375600000");
        map4.put(CPU_TREND_FIELD, "35");
        records.add(map4);

        final Map<String, String> map5 = new HashMap<>();
        map5.put("timestamp", "1491364800003");
        map5.put(CPU_TREND_FIELD, "40");
        records.add(map5);

        return records;
    }


    /**
     * Four throughput records that all share timestamp 1448236800000. Three of them name
     * GigabitEthernet1/2 and two of those carry the same value, 17412337, so the data holds
     * repeated interface entries at one time point.
     */
    private List<Map<String, String>> getThroughputRecords(){
        final List<Map<String, String>> records = new ArrayList<>();
        final Map<String, String> map1 = new HashMap<>();
        map1.put("timestamp", "1448236800000");
        map1.put(THROUGHPUT_TREND_FIELD, "17393974");
        map1.put("Interface_Name", "GigabitEthernet1/1");
        records.add(map1);

        final Map<String, String> map2 = new HashMap<>();
        map2.put("timestamp", "1448236800000");
        map2.put(THROUGHPUT_TREND_FIELD, "17412337");
        map2.put("Interface_Name", "GigabitEthernet1/2");
        records.add(map2);

        final Map<String, String> map3 = new HashMap<>();
        map3.put("timestamp", "1448236800000");
        map3.put(THROUGHPUT_TREND_FIELD, "17212336");
        map3.put("Interface_Name", "GigabitEthernet1/2");
        records.add(map3);

        final Map<String, String> map4 = new HashMap<>();
        map4.put("timestamp", "1448236800000");
        map4.put(THROUGHPUT_TREND_FIELD, "17412337");
        map4.put("Interface_Name", "GigabitEthernet1/2");
        records.add(map4);

        return records;
    }

    /**
     * Two events-per-second samples, 1500 and 2000, whose timestamps differ by 300000.
     */
    private List<Map<String, String>> getEPSRecords(){
        final List<Map<String, String>> records = new ArrayList<>();
        final Map<String, String> map1 = new HashMap<>();
        map1.put("timestamp", "1448236800000");
        map1.put(EVENTS_PER_SEC_TREND_FIELD, "1500");
        records.add(map1);

        final Map<String, String> map2 = new HashMap<>();
        map2.put("timestamp", "1448237100000");
        map2.put(EVENTS_PER_SEC_TREND_FIELD, "2000");
        records.add(map2);

        return records;
    }
}
