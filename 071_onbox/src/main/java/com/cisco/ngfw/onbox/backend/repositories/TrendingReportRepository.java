/*
 * Serves read-only trending reports. getEntity turns a report id into one of four injected
 * builders, asks a TrendingReportHandler for records under that builder's report name and trending
 * field, and has the same builder turn the records into a TrendingReport. The only filter passed
 * on to the handler is a "time_duration" criterion. The handler is looked up on first use and then
 * cached in this instance. Creating a report is refused with an exception.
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

/**
 * The repository implementation to fetch the data required from the HPM.
 *
 */
public class TrendingReportRepository extends OperationalEntityRepository<TrendingReport>{
    /**
     * Cached handler. It stays null until getHPMReportHandler first runs, and every query after
     * that reuses it.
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

    private static Logger LOGGER = LoggerFactory.getLogger(TrendingReportRepository.class);

    @Override
    public TrendingReport getEntity(final String uuid, final RepositoryParam<?> param) {
        final TrendingReportBuilder trendingReportBuilder = getBuilder(uuid);
        // An unknown id is logged and answered with null rather than an exception, so callers must
        // handle a null report.
        if (trendingReportBuilder == null) {
            LOGGER.error("Invalid trending report uuid.");
            return null;
        }
        final Map<String, String> queryParameters = generateQueryParameters(param);
        // The builder supplies both the query keys and, on the next line, the conversion. For
        // example, id "CPU" selects cpuReportBuilder for both steps, so the records always match
        // the builder that reads them.
        final List<Map<String, String>> records = getHPMReportHandler().getTrendingReport(trendingReportBuilder.getReportName(), trendingReportBuilder.getTrendingField(), queryParameters);
        return trendingReportBuilder.buildReportItem(records);
    }

    @Override
    public TrendingReport createEntity(@NotNull final Class<TrendingReport> entityClass, @NotNull final TrendingReport nwObject, @NotNull final RepositoryParam param) {
        // Trending reports are computed, not stored, so create always fails with a generic error
        // key and an empty argument array.
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError", new String[]{});
    }

    private Map<String, String> generateQueryParameters(final RepositoryParam<?> param) {
        final Map<String, String> queryParameters = new HashMap<>();
        if (param != null && param.getFilterCriterias() != null) {
            // Only the first criterion is read and the rest are ignored. An empty collection is
            // not guarded here, so next() throws NoSuchElementException.
            final FilterCriteria criteria = (FilterCriteria) param.getFilterCriterias().iterator().next();
            // A first criterion with key "time_duration" yields a one-entry map with its value.
            // Any other key, or a null param, yields an empty map and the handler gets no time
            // limit.
            if (criteria != null && "time_duration".equals(criteria.getKey())) {
                queryParameters.put("time_duration", criteria.getValue());
            }
        }
        return queryParameters;
    }
    private TrendingReportBuilder getBuilder(final String uuid) {
        // Matching ignores case, so "Memory" and "memory" pick the same builder. A null uuid
        // matches nothing and leads to the null return.
        if ("cpu".equalsIgnoreCase(uuid)) {
            return cpuReportBuilder;
        } else if ("memory".equalsIgnoreCase(uuid)) {
            return memoryUsageReportBuilder;
        } else if ("eps".equalsIgnoreCase(uuid)) {
            return eventsPerSecondReportBuilder;
        } else if ("throughput".equalsIgnoreCase(uuid)) {
            return throughputReportBuilder;
        }
        return null;
    }

    public TrendingReportHandler getHPMReportHandler(){
    	if (trendingReportHandler == null) {
    		// getIfAvailable gives null when no such bean exists, and then a plain instance is
    		// built. The check runs only while the field is null, so the lookup happens once per
    		// instance.
    		trendingReportHandler = applicationContext.getBeanProvider(TrendingReportHandler.class).getIfAvailable();
    		if (trendingReportHandler == null) {
	            trendingReportHandler = new TrendingReportHandler();
    		}
    	}
    	return trendingReportHandler;
    }
}
