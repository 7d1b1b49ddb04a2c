/*
 * Turns trending records into a throughput report of per-interface samples, each a timestamp, a
 * byte-per-second rate and an interface name. Before parsing, it loads the configured network
 * interfaces through ConfigurationEntityRepository and keeps only records whose interface name is
 * among them. Calls pass through a class-based Spring proxy that opens a transaction, so the
 * configuration read in getThroughputItems happens inside the transaction begun at
 * buildReportItem.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.hpm.ReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItemAttribute;
import com.cisco.ngfw.onbox.models.hpm.ThroughputReportItem;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ThroughputReportBuilder implements TrendingReportBuilder {
    /**
     * The queried column, whose value is the rate stored in each item.
     */
    public static final String THROUGHPUT_TREND_FIELD = "Device_Throughput:avg";
    /**
     * Record key holding the interface a sample belongs to; it is matched against configured
     * interface names.
     */
    private static final String INTERFACE_NAME = "Interface_Name";
    private static final String TIMESTAMP = "timestamp";
    private static final Logger LOGGER = LoggerFactory.getLogger(ThroughputReportBuilder.class);
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public String getReportName() {
        return "deviceThroughputTrend";
    }

    @Override
    public String getTrendingField() {
        return THROUGHPUT_TREND_FIELD;
    }

    @Override
    public TrendingReport<? extends ReportItem> buildReportItem(List<Map<String, String>> records) {
        if (records == null) {
            LOGGER.error("Cannot create a trending report for throughput, records is null");
            return null;
        }

        // Without the repository no interface filter can be built, so the whole report is
        // abandoned with null.
        if (configurationEntityRepository == null) {
            LOGGER.error("Cannot create a trending report for throughput, cannot find " +
                "ConfigurationEntityRepository bean");
            return null;
        }

        TrendingReport<ThroughputReportItem> throughputReport = new TrendingReport<>();
        throughputReport.setName("total_throughput");
        throughputReport.setId("throughput");
        throughputReport.setTitle("Throughput");
        throughputReport.setItems(getThroughputItems(records));

        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        itemAttributes.add(new ReportItemAttribute(TIMESTAMP, "date", "epoch-ms" /* time unit */));
        itemAttributes.add(new ReportItemAttribute("throughput", "long", "bytes/sec"/* bytes per second */));
        throughputReport.getMetadata().put("itemAttributes", itemAttributes);

        return throughputReport;
    }

    /**
     * Builds a set of configured interface names, then keeps each record whose rate is all digits
     * and whose interface is in that set.
     */
    private LinkedHashSet<ThroughputReportItem> getThroughputItems(List<Map<String, String>> records) {
        EntityList<AddressableNetworkInterface> interfaces = configurationEntityRepository.getAll(
            AddressableNetworkInterface.class, new RepositoryParam().userName(""));
        Set<String> interfaceNameSet = new HashSet();
        // A null interface list leaves the name set empty, so every record is dropped and the
        // report has no items.
        if (interfaces != null) {
            for (AddressableNetworkInterface intf : interfaces.getEntities()) {
                // Interfaces with a null or empty name are not added, so records naming no
                // interface never match.
                if (!StringUtils.isEmpty(intf.getName()))
                    interfaceNameSet.add(intf.getName());
            }
        }
        LinkedHashSet<ThroughputReportItem> throughputItems = new LinkedHashSet<>();
        for (Map<String, String> throughputMap : records) {
            // For example, a record with rate "1500" on "outside" is kept only if an interface
            // named "outside" is configured; "12.5", "-1" or an unknown name are skipped.
            if (StringUtils.isNumeric(throughputMap.get(THROUGHPUT_TREND_FIELD))
                    && interfaceNameSet.contains(throughputMap.get(INTERFACE_NAME))) {
                // Records sharing a timestamp but naming different interfaces become separate
                // items, one per interface.
                throughputItems.add(new ThroughputReportItem(Long.parseLong(throughputMap.get(TIMESTAMP)),
                    Long.parseLong(throughputMap.get(THROUGHPUT_TREND_FIELD)), throughputMap.get(INTERFACE_NAME)));
            }
        }
        return throughputItems;
    }
}
