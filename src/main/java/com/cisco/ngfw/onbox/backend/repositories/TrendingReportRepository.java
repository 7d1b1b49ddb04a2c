/*
 * Serves read-only trending reports by mapping a report id to one of four builders, fetching raw
 * records from a TrendingReportHandler with that builder's report name and trending field, and
 * letting the builder turn those records into a report. The only query parameter passed on is an
 * optional time duration taken from the first filter criterion. Creation always fails with a
 * generic application error.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;
import com.cisco.sensor.reporting.TrendingReportHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class TrendingReportRepository extends OperationalEntityRepository<TrendingReport> {
    /**
     * Cached after first use by getHPMReportHandler; it starts out null.
     */
    private TrendingReportHandler trendingReportHandler;

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private CPUReportBuilder cpuReportBuilder;

    @Autowired
    private MemoryUsageReportBuilder memoryUsageReportBuilder;

    @Autowired
    private EventsPerSecondReportBuilder eventsPerSecondReportBuilder;

    @Autowired
    private ThroughputReportBuilder throughputReportBuilder;

    private static final Logger LOGGER = LoggerFactory.getLogger(TrendingReportRepository.class);

    @Override
    public TrendingReport getEntity(String uuid, RepositoryParam<?> param) {
        // Ids are matched ignoring case, so "CPU" and "cpu" give the same builder; an unknown id
        // returns null.
        TrendingReportBuilder trendingReportBuilder = getBuilder(uuid);
        if (trendingReportBuilder == null) {
            LOGGER.error("Invalid trending report uuid.");
            return null;
        }
        Map<String, String> queryParameters = generateQueryParameters(param);
        // The builder supplies both the report name and the averaged field, so query and parsing
        // always refer to the same column.
        List<Map<String, String>> records =
            getHPMReportHandler().getTrendingReport(trendingReportBuilder.getReportName(),
            trendingReportBuilder.getTrendingField(), queryParameters);
        // May still return null when the handler gives null records or a builder lacks a
        // dependency.
        return trendingReportBuilder.buildReportItem(records);
    }

    @Override
    public TrendingReport createEntity(@NotNull Class<TrendingReport> entityClass, @NotNull
            TrendingReport nwObject, @NotNull RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    private Map<String, String> generateQueryParameters(RepositoryParam<?> param) {
        Map<String, String> queryParameters = new HashMap<>();
        // Only the first filter criterion is examined: for [time_duration=X, other=Y] the map is
        // {time_duration: X}, but for [other=Y, time_duration=X] it is empty.
        if (param != null && param.getFilterCriterias() != null
                && param.getFilterCriterias().iterator().hasNext()) {
            FilterCriteria criteria = param.getFilterCriterias().iterator().next();
            if (criteria != null && "time_duration".equals(criteria.getKey())) {
                queryParameters.put("time_duration", criteria.getValue());
            }
        }
        return queryParameters;
    }

    /**
     * Each id maps to the builder whose report id it equals.
     */
    private TrendingReportBuilder getBuilder(String uuid) {
        if ("cpu".equalsIgnoreCase(uuid))
            return cpuReportBuilder;
        else if ("memory".equalsIgnoreCase(uuid))
            return memoryUsageReportBuilder;
        else if ("eps".equalsIgnoreCase(uuid))
            return eventsPerSecondReportBuilder;
        else if ("throughput".equalsIgnoreCase(uuid))
            return throughputReportBuilder;

        return null;
    }

    public TrendingReportHandler getHPMReportHandler() {
        // The handler is resolved once and reused; if no bean exists, a new TrendingReportHandler
        // is constructed and cached instead.
        if (trendingReportHandler == null) {
            trendingReportHandler = applicationContext.getBeanProvider(TrendingReportHandler.class).getIfAvailable();
            if (trendingReportHandler == null) {
                trendingReportHandler = new TrendingReportHandler();
            }
        }
        return trendingReportHandler;
    }

}
