/*
 * Turns trending records, each a map from field name to string value, into an events-per-second
 * report. Records whose "Events_Per_Sec:avg" value is numeric become items paired with their
 * timestamp. The report's metadata lists the two item attributes so consumers know their types and
 * units.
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

    public static final String EVENTS_PER_SECOND_TREND_FIELD = "Events_Per_Sec:avg";
    private static final Logger logger = LoggerFactory.getLogger(EventsPerSecondReportBuilder.class);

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
        // A null list yields null and is logged as an error. An empty list still yields a report,
        // with no items.
        if (records == null) {
            logger.error("Cannot create a trending report for Events Per Second, records is null");
            return null;
        }
        TrendingReport<EpsReportItem> eps = new TrendingReport<>();
        eps.setName("events_per_second");
        eps.setId("eps");
        eps.setTitle("Events Per Second");
        LinkedHashSet<EpsReportItem> epsItems = new LinkedHashSet<>();

        // Items keep input order through the LinkedHashSet. A record whose value is missing, empty
        // or non-numeric is skipped. StringUtils.isNumeric accepts only digits, so "12.5" or "-3"
        // are dropped while "42" is kept.
        for (Map<String, String> epsMap : records) {
            if(StringUtils.isNumeric(epsMap.get(getTrendingField()))) {
                Long count = StringUtils.isNumeric(epsMap.get(getTrendingField())) ?
                        Long.parseLong(epsMap.get(getTrendingField())) : null;
                // The timestamp is parsed without a check, so a missing or non-numeric timestamp
                // throws NumberFormatException out of the method.
                EpsReportItem epsReportItem = new EpsReportItem(Long.parseLong(epsMap.get("timestamp")),count);
                epsItems.add(epsReportItem);
            }
        }
        eps.setItems(epsItems);

        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        // Declares the item fields: timestamp as an epoch-ms date and avgEps as a long count of
        // events.
        itemAttributes.add(new ReportItemAttribute("timestamp", "date", "epoch-ms"));
        itemAttributes.add(new ReportItemAttribute("avgEps", "long", "events"));
        eps.getMetadata().put("itemAttributes",itemAttributes);

        return eps;
    }
}
