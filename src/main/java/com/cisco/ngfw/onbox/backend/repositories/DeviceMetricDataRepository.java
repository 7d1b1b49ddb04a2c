/*
 * Serves device metric data read-only from HpmClient, with optional filtering by name. getAll
 * fetches the full metric list from the client on every call, hands it with the request's filter
 * criteria to DeviceMetricEntityFilterProvider, and wraps what remains into an EntityList.
 * getEntity asks the client for a single metric by uuid. Nothing is cached here, so every read
 * reaches the client.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.DeviceMetricEntityFilterProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.EntityFilter;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.ext.hpm.HpmClient;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricData;
import com.cisco.ngfw.utils.ResourceUtils;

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

  private HpmClient hpmClient;

  private DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider;

  @Autowired
  public DeviceMetricDataRepository(HpmClient hpmClient, DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider) {
    this.hpmClient = hpmClient;
    this.deviceMetricEntityFilterProvider = deviceMetricEntityFilterProvider;
  }

  /**
   * With no criteria the client's list passes through unfiltered. Criteria that lack a name key
   * make the provider throw VAL.filterNotSupported before anything is wrapped.
   */
  public EntityList<DeviceMetricData> getAll(@NotNull Class<DeviceMetricData> entityClass,
                                              Collection<String> sortBy, //NOSONAR
                                              Long skip, //NOSONAR
                                              Long limit, //NOSONAR
                                              @NotNull RepositoryParam param) {

    List<FilterCriteria> filterCriteriaList = param.getFilterCriterias();
    List<DeviceMetricData> deviceMetricDataList = hpmClient.getAllMetrics();
    List<DeviceMetricData> filteredDeviceMetricDataList = filter(deviceMetricDataList, filterCriteriaList);
    return ResourceUtils.wrapToEntityList(filteredDeviceMetricDataList);
  }

  @Override
  public DeviceMetricData getEntity(String uuid, RepositoryParam<?> param) {
    return hpmClient.getMetric(uuid);
  }

  @Override
  public DeviceMetricData createEntity(Class<DeviceMetricData> entityClass,
                                        DeviceMetricData newObject,
                                        RepositoryParam param) {
    // Metrics cannot be created through this repository: every create call is logged at error
    // level and rejected with VAL.invalidMethod.
    String className = DeviceMetricData.class.getSimpleName();
    LOGGER.error("Invalid operation. Attempting create on " + className);
    throw new ApplicationException("VAL.invalidMethod");
  }

  /**
   * A null filter from the provider means no criteria were given, so the input list itself is
   * returned rather than a copy; otherwise the filter builds a new list of the matching entries.
   */
  private List<DeviceMetricData> filter(List<DeviceMetricData> deviceMetricDataList, List<FilterCriteria> filterCriteriaList) {
    EntityFilter<DeviceMetricData> entityFilter = deviceMetricEntityFilterProvider.get(filterCriteriaList);
    return Optional.ofNullable(entityFilter)
        .map(filter -> filter.filter(deviceMetricDataList))
        .orElse(deviceMetricDataList);
  }
}
