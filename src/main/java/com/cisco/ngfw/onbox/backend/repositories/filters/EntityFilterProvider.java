/*
 * Contract for building an EntityFilter from request filter criteria, typed for any subtype of T.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;

public interface EntityFilterProvider<T extends Entity> {

  <U extends T> EntityFilter<U> get(List<FilterCriteria> filterCriteriaList);
}
