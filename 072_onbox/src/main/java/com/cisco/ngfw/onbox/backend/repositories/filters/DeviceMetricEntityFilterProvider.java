/*
 * Builds the entity filter used by the device metric repositories from request filter criteria. A
 * null or empty criteria list yields null, which the repositories treat as no filtering. A
 * non-empty list must contain a name criterion, or an ApplicationException with
 * VAL.filterNotSupported is thrown.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricBase;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class DeviceMetricEntityFilterProvider implements EntityFilterProvider<DeviceMetricBase> {

    private static final String NAME_FILTER = "name";

    @Override
    public <U extends DeviceMetricBase> EntityFilter<U> get(List<FilterCriteria> filterCriteriaList) {
        if (hasFilterCriteria(filterCriteriaList)) {
            final FilterCriteria filterCriteria = getNameFilterCriteria(filterCriteriaList)
                    .orElseThrow(() -> new ApplicationException("VAL.filterNotSupported"));
            return new DeviceMetricNameEntityFilter<>(filterCriteria);
        }

        return null;
    }

    private boolean hasFilterCriteria(List<FilterCriteria> filterCriteriaList) {
        return !CollectionUtils.isEmpty(filterCriteriaList);
    }

    private Optional<FilterCriteria> getNameFilterCriteria(List<FilterCriteria> filterCriteriaList) {
        // Keys are lower-cased before comparison, so keys such as "Name" or "NAME" match. Only the
        // first name criterion is used; any other criteria in the list are not passed to the
        // filter.
        return filterCriteriaList.stream()
                                 .filter(filterCriteria -> NAME_FILTER.equals(filterCriteria.getKey().toLowerCase()))
                                 .findFirst();
    }
}
