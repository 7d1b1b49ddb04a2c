/*
 * Serves trending reports over REST. Before handing the lookup to the operational entity service,
 * it turns an optional time_duration query value into a filter on the service parameters. The uuid
 * and entity class are passed through untouched, so choosing the report is left to the service.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Trending reports rest end point.
 */
@Component
@Scope("prototype")
public class TrendingReportResource<T extends TrendingReport> extends OperationalEntityResource<T> {
    @Autowired
    private OperationalEntityService operationalEntityService;

    @Override
    protected T getEntity(final Class<T> entityClass, final String uuid, final ServiceParam param)
            throws NGFWApplicationException {
        // When time_duration is present, even as an empty string, it becomes the only entry in a
        // new filter list. For example, a query value X gives one FilterCriteria("time_duration",
        // X, EQUALS). When it is absent, param goes to the service unchanged.
        String timeDurationParam = this.getQueryValue("time_duration");
        if (timeDurationParam != null) {
            List<FilterCriteria> filterCriterias = new ArrayList<>();
            FilterCriteria filterCriteria = new FilterCriteria("time_duration", timeDurationParam, FilterCriteria.Operator.EQUALS.getOperator());
            filterCriterias.add(filterCriteria);
            // The new list is set on param itself, so the caller's ServiceParam carries this
            // filter after the call.
            param.setFilterCriterias(filterCriterias);
        }
        return operationalEntityService.getEntity(entityClass, uuid, param);
    }
}
