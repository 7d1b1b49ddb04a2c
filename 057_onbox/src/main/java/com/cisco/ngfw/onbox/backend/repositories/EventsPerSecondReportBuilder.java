/*
 * Turns trending records into an events-per-second report whose items pair an epoch-millisecond
 * timestamp with a whole-number average event count. It follows the same query-then-build sequence
 * as the other trending builders, and its id "eps" is the key TrendingReportRepository uses to
 * select it.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.hpm.EpsReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItemAttribute;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventsPerSecondReportBuilder implements TrendingReportBuilder {
    /**
     * Shared by getTrendingField and the parsing loop so the queried column is the one read back.
     */
    public static final String EVENTS_PER_SECOND_TREND_FIELD = "Events_Per_Sec:avg";
    private static final Logger LOGGER = LoggerFactory.getLogger(EventsPerSecondReportBuilder.class);

    @Override
    public String getReportName() {
        return "eventsPerSecTrend";
    }

    @Override
    public String getTrendingField() {
        return EVENTS_PER_SECOND_TREND_FIELD;
    }

    @Override
    public TrendingReport<? extends ReportItem> buildReportItem(List<Map<String, String>> records) {
        if (records == null) {
            LOGGER.error("Cannot create a trending report for Events Per Second, records is null");
            return null;
        }

        TrendingReport<EpsReportItem> eps = new TrendingReport<>();
        eps.setName("events_per_second");
        eps.setId("eps");
        eps.setTitle("Events Per Second");

        LinkedHashSet<EpsReportItem> epsItems = new LinkedHashSet<>();
        for (Map<String, String> epsMap : records) {
            // isNumeric accepts only digits, so "250" is kept as 250, while "12.5", "-3", an empty
            // value or a missing field are skipped; unlike the CPU and memory builders, fractional
            // averages are dropped.
            if (StringUtils.isNumeric(epsMap.get(EVENTS_PER_SECOND_TREND_FIELD))) {
                Long count = StringUtils.isNumeric(epsMap.get(EVENTS_PER_SECOND_TREND_FIELD)) ?
                    Long.parseLong(epsMap.get(EVENTS_PER_SECOND_TREND_FIELD)) : null;
                epsItems.add(
                    new EpsReportItem(Long.parseLong(epsMap.get("timestamp")), count));
            }
        }
        eps.setItems(epsItems);
        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        itemAttributes.add(new ReportItemAttribute("timestamp", "date", "epoch-ms" /* time unit */));
        // Declared as "long" to match the whole-number parsing above.
        itemAttributes.add(new ReportItemAttribute("avgEps", "long", "events" /* events */));
        eps.getMetadata().put(
                "itemAttributes", itemAttributes);
        return eps;
    }
}
