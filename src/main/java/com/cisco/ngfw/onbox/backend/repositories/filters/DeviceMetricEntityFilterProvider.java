/*
 * Chooses the EntityFilter for device metric lists from request filter criteria. A null or empty
 * list yields null, which callers treat as no filtering. Otherwise a name criterion is required
 * and becomes a DeviceMetricNameEntityFilter.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricBase;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class DeviceMetricEntityFilterProvider implements EntityFilterProvider<DeviceMetricBase> {

  private static final String NAME_FILTER = "name";

  @Override
  public <U extends DeviceMetricBase> EntityFilter<U> get(List<FilterCriteria> filterCriteriaList) {
    if (hasFilterCriteria(filterCriteriaList)) {
      FilterCriteria filterCriteria = getNameFilterCriteria(filterCriteriaList).orElseThrow(() -> new ApplicationException("VAL.filterNotSupported"));
      return new DeviceMetricNameEntityFilter<>(filterCriteria);
    }
    return null;
  }

  private boolean hasFilterCriteria(List<FilterCriteria> filterCriteriaList) {
    return !CollectionUtils.isEmpty(filterCriteriaList);
  }

  /**
   * The key match ignores case, so Name or NAME also count. Only the first such criterion is used
   * and any others are ignored, e.g. [status=up, name=cpu] filters on cpu alone.
   */
  private Optional<FilterCriteria> getNameFilterCriteria(List<FilterCriteria> filterCriteriaList) {
    return filterCriteriaList
        .stream()
        .filter(filterCriteria -> NAME_FILTER.equals(filterCriteria.getKey().toLowerCase()))
        .findFirst();
  }
}
