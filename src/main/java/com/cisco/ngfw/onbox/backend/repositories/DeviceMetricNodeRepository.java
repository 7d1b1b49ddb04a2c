/*
 * Serves the device metric schema as a read-only list of DeviceMetricNode entries, fetched from
 * HpmClient and then kept in the shared NGFWCache. getAll and getEntity both read through
 * getAllDeviceMetricNodes, which fills the cache on first use. getAll then narrows the list
 * through DeviceMetricEntityFilterProvider and wraps it, while getEntity scans it by uuid. Create
 * calls are refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.filters.DeviceMetricEntityFilterProvider;
import com.cisco.ngfw.onbox.backend.repositories.filters.EntityFilter;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.ext.hpm.HpmClient;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricNode;
import com.cisco.ngfw.utils.ResourceUtils;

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
   * Key under which the schema list is cached; whatever is stored there is cast to
   * List<DeviceMetricNode>, so nothing of another type must be put under it.
   */
  private static final String HPM_SCHEMA_CACHE_KEY = "HpmSchema";

  private static final Logger LOGGER = LoggerFactory.getLogger(DeviceMetricNodeRepository.class);

  private NGFWCache cache;

  private HpmClient hpmClient;

  private DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider;

  @Autowired
  public DeviceMetricNodeRepository(NGFWCache cache, HpmClient hpmClient, DeviceMetricEntityFilterProvider deviceMetricEntityFilterProvider) {
    this.cache = cache;
    this.hpmClient = hpmClient;
    this.deviceMetricEntityFilterProvider = deviceMetricEntityFilterProvider;
  }

  public EntityList<DeviceMetricNode> getAll(Class<DeviceMetricNode> entityClass,
                                              Collection<String> sortBy, //NOSONAR
                                              Long skip, //NOSONAR
                                              Long limit, //NOSONAR
                                              RepositoryParam param) {

    List<FilterCriteria> filterCriteriaList = param.getFilterCriterias();
    List<DeviceMetricNode> deviceMetricNodeList = getAllDeviceMetricNodes();
    List<DeviceMetricNode> deviceMetricNodeListFiltered = filter(deviceMetricNodeList, filterCriteriaList);
    return ResourceUtils.wrapToEntityList(deviceMetricNodeListFiltered);
  }

  /**
   * Linear scan of the cached schema that returns the first node whose uuid matches, or null when
   * none does. The uuid must be non-null because equals is called on it, and filter criteria in
   * param play no part here.
   */
  @Override
  public DeviceMetricNode getEntity(String uuid, RepositoryParam<?> param) {
    return getAllDeviceMetricNodes()
                .stream()
                .filter(deviceMetricNode -> uuid.equals(deviceMetricNode.getUuid()))
                .findFirst()
                .orElse(null);
  }

  @Override
  public DeviceMetricNode createEntity(Class<DeviceMetricNode> entityClass,
                                        DeviceMetricNode newObject,
                                        RepositoryParam param) {
    // Schema nodes cannot be created through this repository: every create call is logged at error
    // level and rejected with VAL.invalidMethod.
    String className = DeviceMetricNode.class.getSimpleName();
    LOGGER.error("Invalid operation. Attempting create on " + className);
    throw new ApplicationException("VAL.invalidMethod");
  }

  /**
   * The client is asked for the schema only when the cache holds nothing under the key, so later
   * calls reuse the same list for as long as the cache keeps the entry.
   */
  private List<DeviceMetricNode> getAllDeviceMetricNodes() {
    if (Objects.isNull(cache.getKey(HPM_SCHEMA_CACHE_KEY))) {
      cache.setKey(HPM_SCHEMA_CACHE_KEY, hpmClient.getSchema());
    }
    return (List<DeviceMetricNode>) cache.getKey(HPM_SCHEMA_CACHE_KEY);
  }

  /**
   * With no criteria the provider returns null and the cached list object itself is returned, not
   * a copy.
   */
  private List<DeviceMetricNode> filter(List<DeviceMetricNode> deviceMetricDataList, List<FilterCriteria> filterCriteriaList) {
    EntityFilter<DeviceMetricNode> entityFilter = deviceMetricEntityFilterProvider.get(filterCriteriaList);
    return Optional.ofNullable(entityFilter)
        .map(filter -> filter.filter(deviceMetricDataList))
        .orElse(deviceMetricDataList);
  }
}
