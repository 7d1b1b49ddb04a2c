/*
 * Serves device metric schema nodes taken from the HPM client's schema, which is kept in NGFWCache
 * under a fixed key. Listing and single lookups both read through getAllDeviceMetricNodes. The
 * client is only called while the cache holds no value under that key, and later calls reuse the
 * cached list. Listing then narrows the nodes with the filter from
 * DeviceMetricEntityFilterProvider, while lookup by id scans the same list. Creation always fails
 * with an ApplicationException.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.DeviceMetricEntityFilterProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.EntityFilter;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.ext.hpm.HpmClient;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceMetricNodeRepository extends OperationalEntityRepository<DeviceMetricNode> {

    /**
     * Anything else that writes this key in the same NGFWCache changes what both getAll and
     * getEntity return.
     */
    private static final String HPM_SCHEMA_CACHE_KEY = "HpmSchema";
    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceMetricNodeRepository.class);

    private final NGFWCache cache;
    private final HpmClient hpmClient;
    private final DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider;

    @Autowired
    public DeviceMetricNodeRepository(
            NGFWCache cache,
            HpmClient hpmClient,
            DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider
    ) {
        this.cache = cache;
        this.hpmClient = hpmClient;
        this.deviceMetricEntityFilterProvider = deviceMetricEntityFilterProvider;
    }

    /**
     * Unlike the metric data repository, this reads from the cache rather than calling the client
     * on each request. Filter criteria without a name key make the provider throw.
     */
    public EntityList<DeviceMetricNode> getAll(Class<DeviceMetricNode> type, Collection<String> sortFields, Long skip, Long limit,
                                               RepositoryParam param) {

        final List<FilterCriteria> filterCriteriaList = param.getFilterCriterias();

        final List<DeviceMetricNode> allDeviceMetricNodes = getAllDeviceMetricNodes();
        final List<DeviceMetricNode> filteredMetrics = filter(allDeviceMetricNodes, filterCriteriaList);

        return EntityList.from(filteredMetrics);
    }

    @Override
    public DeviceMetricNode getEntity(String id, RepositoryParam<?> param) {
        // Scans the cached nodes in order, comparing id with each node's uuid. It returns the
        // first match, or null when no node has that uuid, rather than throwing.
        return getAllDeviceMetricNodes().stream()
                                        .filter(deviceMetricNode -> id.equals(deviceMetricNode.getUuid()))
                                        .findFirst()
                                        .orElse(null);
    }

    @Override
    public DeviceMetricNode createEntity(Class<DeviceMetricNode> entity, DeviceMetricNode newObject, RepositoryParam param) {
        // Since this is operational model, the create is not supported
        final String className = DeviceMetricNode.class.getSimpleName();
        LOGGER.error("Invalid operation. Attempting create on " + className);
        throw new ApplicationException("VAL.invalidMethod");
    }

    private List<DeviceMetricNode> getAllDeviceMetricNodes() {
        // Fills the cache lazily. If the client returns null, the key stays empty and the next
        // call fetches again. The final read goes back to the cache instead of using the fetched
        // value directly, so callers always get whatever the cache holds.
        if (Objects.isNull(cache.getKey(HPM_SCHEMA_CACHE_KEY))) {
            cache.setKey(HPM_SCHEMA_CACHE_KEY, hpmClient.getSchema());
        }

        return cache.getKey(HPM_SCHEMA_CACHE_KEY);
    }

    private List<DeviceMetricNode> filter(List<DeviceMetricNode> deviceMetricDataList, List<FilterCriteria> filterCriteriaList) {
        final EntityFilter<DeviceMetricNode> entityFilter = deviceMetricEntityFilterProvider.get(filterCriteriaList);
        // With no criteria the provider yields null and the list received is returned as is.
        return Optional.ofNullable(entityFilter)
                       .map(filter -> filter.filter(deviceMetricDataList))
                       .orElse(deviceMetricDataList);
    }

}
