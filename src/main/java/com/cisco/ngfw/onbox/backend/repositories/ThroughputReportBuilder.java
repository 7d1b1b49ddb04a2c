/*
 * Turns raw per-interface throughput records into the "deviceThroughputTrend" trending report. It
 * keeps only records whose throughput is a plain digit string and whose interface has a
 * user-defined name, and labels each item with that name. The items are paired with metadata
 * describing their timestamp and throughput units. buildReportItem returns null when there are no
 * records or no repository to resolve interface names.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.PhysicalInterface;
import com.cisco.ngfw.onbox.models.hpm.ReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItemAttribute;
import com.cisco.ngfw.onbox.models.hpm.ThroughputReportItem;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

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
     * Record key holding the averaged throughput value; it is also returned as the trending field.
     */
    public static final String THROUGHPUT_TREND_FIELD = "Device_Throughput:avg";
    private static final String INTERFACE_NAME = "Interface_Name";
    private static final String TIMESTAMP = "timestamp";
    private static final Logger logger = LoggerFactory.getLogger(ThroughputReportBuilder.class);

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

    /**
     * Returns null rather than throwing when the records list or the injected repository is
     * missing, so callers must handle a null report.
     */
    @Override
    public TrendingReport<? extends ReportItem> buildReportItem(List<Map<String, String>> records) {

        if (records == null) {
            logger.error("Cannot create a trending report for throughput, records is null");
            return null;
        }
        if (configurationEntityRepository == null) {
            logger.error("Cannot create a trending report for throughput, "
                    + "cannot find ConfigurationEntityRepository bean");
            return null;
        }

        TrendingReport<ThroughputReportItem> throughputReport = new TrendingReport();
        throughputReport.setName("total_throughput");
        throughputReport.setId("throughput");
        throughputReport.setTitle("Throughput");
        throughputReport.setItems(getThroughputItems(records));

        // Describes the item fields in order: timestamp as epoch milliseconds and throughput as
        // bytes per second.
        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        itemAttributes.add(new ReportItemAttribute("timestamp", "date", "epoch-ms"));
        itemAttributes.add(new ReportItemAttribute("throughput", "long", "bytes/sec"));

        throughputReport.getMetadata().put("itemAttributes", itemAttributes);
        return throughputReport;
    }

    /**
     * Maps each interface's hardware name to its user-defined name, skipping interfaces with an
     * empty name, so records for unnamed interfaces are dropped.
     */
    private LinkedHashSet<ThroughputReportItem> getThroughputItems(List<Map<String, String>> records) {
        EntityList<PhysicalInterface> interfaces = configurationEntityRepository
                .getAll(PhysicalInterface.class, new RepositoryParam().userName(""));
        Map<String, String> hardwareToUserDefinedInterfaceName = new HashMap<>();

        for (PhysicalInterface physicalInterface : interfaces.getEntities()) {
            if (!StringUtils.isEmpty(physicalInterface.getName())) {
                hardwareToUserDefinedInterfaceName.put(physicalInterface.getHardwareName(),
                        physicalInterface.getName());
            }
        }

        LinkedHashSet<ThroughputReportItem> throughputItems = new LinkedHashSet<>();

        for (Map<String, String> throughputMap : records) {
            // StringUtils.isNumeric accepts only digits, so a null, empty, negative or decimal
            // throughput value skips the record. The timestamp is not checked, so it must parse as
            // a long or parseLong throws.
            if (StringUtils.isNumeric(throughputMap.get(THROUGHPUT_TREND_FIELD))
                    && hardwareToUserDefinedInterfaceName.containsKey(throughputMap.get(INTERFACE_NAME))) {
                // Items are kept in record order; the interface label is the user-defined name,
                // not the hardware name from the record.
                throughputItems.add(new ThroughputReportItem(Long.parseLong(throughputMap.get(TIMESTAMP)),
                        Long.parseLong(throughputMap.get(THROUGHPUT_TREND_FIELD)),
                        hardwareToUserDefinedInterfaceName.get(throughputMap.get(INTERFACE_NAME))));
            }
        }

        return throughputItems;
    }
}
