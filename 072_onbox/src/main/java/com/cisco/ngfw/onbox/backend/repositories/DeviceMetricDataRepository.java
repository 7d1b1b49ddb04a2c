/*
 * Serves device metric data from the HPM client. Each listing call fetches the full metric list
 * from the client. It then narrows that list with a filter that DeviceMetricEntityFilterProvider
 * builds from the request's filter criteria, and wraps the result in an EntityList. A single
 * lookup asks the client directly by id, and creation is refused with an error.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.DeviceMetricEntityFilterProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.EntityFilter;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.ext.hpm.HpmClient;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceMetricDataRepository extends OperationalEntityRepository<DeviceMetricData> {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceMetricDataRepository.class);

    private final HpmClient hpmClient;
    private final DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider;

    @Autowired
    public DeviceMetricDataRepository(
            HpmClient hpmClient,
            DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider
    ) {
        this.hpmClient = hpmClient;
        this.deviceMetricEntityFilterProvider = deviceMetricEntityFilterProvider;
    }

    /**
     * Calls the client on every request, with no caching, so each listing shows the client's
     * current answer. If a filter key other than a name criterion is given, the provider throws
     * ApplicationException, and that exception reaches the caller.
     */
    public EntityList<DeviceMetricData> getAll(@NotNull Class<DeviceMetricData> entityClass, Collection<String> sortBy, Long skip,
                                               Long limit, @NotNull RepositoryParam repositoryParam) {
        final List<FilterCriteria> filterCriteriaList = repositoryParam.getFilterCriterias();

        final List<DeviceMetricData> allMetrics = hpmClient.getAllMetrics();
        final List<DeviceMetricData> filteredMetrics = filter(allMetrics, filterCriteriaList);

        return EntityList.from(filteredMetrics);
    }

    @Override
    public DeviceMetricData getEntity(String id, RepositoryParam<?> param) {
        return hpmClient.getMetric(id);
    }

    @Override
    public DeviceMetricData createEntity(Class<DeviceMetricData> entity, DeviceMetricData newObject, RepositoryParam param) {
        // Since this is operational model, the create is not supported
        String className = DeviceMetricData.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting create on " + className);
        // The throw follows the log call unconditionally, so createEntity never returns a value.
        throw new ApplicationException("VAL.invalidMethod");
    }

    private List<DeviceMetricData> filter(List<DeviceMetricData> deviceMetricDataList, List<FilterCriteria> filterCriteriaList) {
        final EntityFilter<DeviceMetricData> entityFilter = deviceMetricEntityFilterProvider.get(filterCriteriaList);
        // The provider returns null when there are no criteria, and Optional.ofNullable turns that
        // into returning the input list as is. For example, a request with no filter gets every
        // fetched metric back.
        return Optional.ofNullable(entityFilter)
                       .map(filter -> filter.filter(deviceMetricDataList))
                       .orElse(deviceMetricDataList);
    }
}
