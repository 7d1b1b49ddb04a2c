/*
 * Supplies the trending report and disk usage repository beans with hard-coded sample records when
 * the dev or cloudmgr profile is active. The trending repository chooses a record set by the
 * requested uuid and passes it to the matching autowired report builder, which turns the list of
 * string maps into a TrendingReport. Each record is a map holding a "timestamp" entry and one
 * metric entry. Throughput records also hold an interface name. The disk usage repository answers
 * only the uuid "default" and returns fixed sizes.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.repositories.CPUReportBuilder;
import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepository;
import com.cisco.ngfw.onbox.backend.repositories.EventsPerSecondReportBuilder;
import com.cisco.ngfw.onbox.backend.repositories.MemoryUsageReportBuilder;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.ThroughputReportBuilder;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepository;
import com.cisco.ngfw.onbox.models.hpm.DiskUsage;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Spring configuration of repositories returning fixed sample data.
 * This configuration is used for the dev and cloudmgr profiles.
 *
 */
@Configuration
@Profile({ "dev", "cloudmgr" })
public class EventingBridgeDevConfiguration {

    // Spring injects the four report builder fields of the anonymous repository after this method
    // returns it. An instance built by calling this method directly, outside the container, keeps
    // them null.
    @Bean
    public TrendingReportRepository getTrendingReportRepository() {
        return new TrendingReportRepository() {
            // Each *_TREND_FIELD constant is the map key that holds a record's metric value,
            // always as a numeric string.
            private static final String CPU_TREND_FIELD = "Cpu_Usage:avg";
            private static final String CPU = "cpu";
            private static final String MEMORY_TREND_FIELD = "Memory_Usage:avg";
            private static final String MEMORY = "memory";
            private static final String THROUGHPUT_TREND_FIELD = "Device_Throughput:avg";
            private static final String THROUGHPUT = "throughput";
            private static final String EVENTS_PER_SEC_TREND_FIELD = "Events_Per_Sec:avg";
            private static final String EPS = "eps";
            private static final String INTERFACE_NAME = "Interface_Name";
            private static final String TIMESTAMP = "timestamp";
            // Timestamp string shared by every throughput record and by the first EPS record.
            private static final String DEFAULT_TIMESTAMP = "1448236800000";
            @Autowired
            private CPUReportBuilder cpuReportBuilder;
            @Autowired
            private MemoryUsageReportBuilder memoryUsageReportBuilder;
            @Autowired
            private EventsPerSecondReportBuilder eventsPerSecondReportBuilder;
            @Autowired
            private ThroughputReportBuilder throughputReportBuilder;
            // The logger is named after the repository interface, not after this anonymous class.
            private Logger logger = LoggerFactory.getLogger(TrendingReportRepository.class);

            // The param argument is ignored. The uuid is matched case-insensitively against cpu,
            // memory, eps and throughput, so "CPU" and "cpu" give the same report. A null or
            // unknown uuid matches none of them, logs an error and yields null. The record lists
            // are rebuilt on every call, so one call never sees another's maps.
            @Override
            public TrendingReport getEntity(final String uuid, final RepositoryParam<?> param) {
                if (CPU.equalsIgnoreCase(uuid))
                    return cpuReportBuilder.buildReportItem(this.getCPURecords());
                if (MEMORY.equalsIgnoreCase(uuid))
                    return memoryUsageReportBuilder.buildReportItem(this.getMemoryUsageRecords());
                if (EPS.equalsIgnoreCase(uuid))
                    return eventsPerSecondReportBuilder.buildReportItem(this.getEPSRecords());
                if (THROUGHPUT.equalsIgnoreCase(uuid))
                    return throughputReportBuilder.buildReportItem(this.getThroughputRecords());
                logger.error("Invalid trending report uuid.");
                return null;
            }

            // Five memory records with values between 60 and 75. The list is not in timestamp
            // order: 1491400800000 comes before 1491379200000.
            private List<Map<String, String>> getMemoryUsageRecords() {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Map<String, String> e1 = new HashMap<String, String>();
                e1.put(TIMESTAMP, "1491372000000");
                e1.put(MEMORY_TREND_FIELD, "70");
                list.add(e1);

                Map<String, String> e2 = new HashMap<String, String>();
                e2.put(TIMESTAMP, "1491400800000");
                e2.put(MEMORY_TREND_FIELD, "75");
                list.add(e2);

                Map<String, String> e3 = new HashMap<String, String>();
                e3.put(TIMESTAMP, "1491379200000");
                e3.put(MEMORY_TREND_FIELD, "70");
                list.add(e3);

                Map<String, String> e4 = new HashMap<String, String>();
                e4.put(TIMESTAMP, "1491375600000");
                e4.put(MEMORY_TREND_FIELD, "75");
                list.add(e4);

                Map<String, String> e5 = new HashMap<String, String>();
                e5.put(TIMESTAMP, "1491364800000");
                e5.put(MEMORY_TREND_FIELD, "60");
                list.add(e5);
                return list;
            }

            // The first four timestamps match the memory set. The fifth is 1491364800003, not
            // 1491364800000, so the two sets differ at that point. The values alternate between 35
            // and 40.
            private List<Map<String, String>> getCPURecords() {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Map<String, String> e1 = new HashMap<String, String>();
                e1.put(TIMESTAMP, "1491372000000");
                e1.put(CPU_TREND_FIELD, "35");
                list.add(e1);

                Map<String, String> e2 = new HashMap<String, String>();
                e2.put(TIMESTAMP, "1491400800000");
                e2.put(CPU_TREND_FIELD, "40");
                list.add(e2);

                Map<String, String> e3 = new HashMap<String, String>();
                e3.put(TIMESTAMP, "1491379200000");
                e3.put(CPU_TREND_FIELD, "40");
                list.add(e3);

                Map<String, String> e4 = new HashMap<String, String>();
                e4.put(TIMESTAMP, "1491375600000");
                e4.put(CPU_TREND_FIELD, "35");
                list.add(e4);

                Map<String, String> e5 = new HashMap<String, String>();
                e5.put(TIMESTAMP, "1491364800003");
                e5.put(CPU_TREND_FIELD, "40");
                list.add(e5);
                return list;
            }

            // Four throughput records, all at DEFAULT_TIMESTAMP: one for "outside" and three for
            // "inside". Two of the inside records carry the same value, 17412337, so the builder
            // receives duplicate points.
            private List<Map<String, String>> getThroughputRecords() {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Map<String, String> e1 = new HashMap<String, String>();
                e1.put(TIMESTAMP, DEFAULT_TIMESTAMP);
                e1.put(THROUGHPUT_TREND_FIELD, "17393974");
                e1.put(INTERFACE_NAME, "outside");
                list.add(e1);

                Map<String, String> e2 = new HashMap<String, String>();
                e2.put(TIMESTAMP, DEFAULT_TIMESTAMP);
                e2.put(THROUGHPUT_TREND_FIELD, "17412337");
                e2.put(INTERFACE_NAME, "inside");
                list.add(e2);

                Map<String, String> e3 = new HashMap<String, String>();
                e3.put(TIMESTAMP, DEFAULT_TIMESTAMP);
                e3.put(THROUGHPUT_TREND_FIELD, "17212336");
                e3.put(INTERFACE_NAME, "inside");
                list.add(e3);

                Map<String, String> e4 = new HashMap<String, String>();
                e4.put(TIMESTAMP, DEFAULT_TIMESTAMP);
                e4.put(THROUGHPUT_TREND_FIELD, "17412337");
                e4.put(INTERFACE_NAME, "inside");
                list.add(e4);
                return list;
            }

            // Two EPS records 300000 ms apart (1448237100000 − 1448236800000), rising from 1500 to
            // 2000.
            private List<Map<String, String>> getEPSRecords() {
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                Map<String, String> e1 = new HashMap<String, String>();
                e1.put(TIMESTAMP, DEFAULT_TIMESTAMP);
                e1.put(EVENTS_PER_SEC_TREND_FIELD, "1500");
                list.add(e1);

                Map<String, String> e2 = new HashMap<String, String>();
                e2.put(TIMESTAMP, "1448237100000");
                e2.put(EVENTS_PER_SEC_TREND_FIELD, "2000");
                list.add(e2);
                return list;
            }
        };
    }

    @Bean
    public DiskUsageRepository getDiskUsageRepository() {
        return new DiskUsageRepository() {
            @Override
            public DiskUsage getEntity(final String uuid, final RepositoryParam<?> param) {
                // Unlike the trending lookup, this match is exact and case-sensitive. Any other
                // uuid, including null, returns null.
                if (!"default".equals(uuid))
                    return null;
                DiskUsage diskUsage = new DiskUsage();
                // The fixed sizes agree, since used 11 plus free 109 equals total 120.
                diskUsage.setTotal(120L);
                diskUsage.setUsed(11L);
                diskUsage.setFree(109L);
                return diskUsage;
            }
        };
    }
}
