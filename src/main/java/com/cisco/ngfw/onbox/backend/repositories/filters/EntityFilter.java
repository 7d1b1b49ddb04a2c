/*
 * Contract for narrowing an entity list to the entries a filter accepts.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.models.Entity;

import java.util.List;

public interface EntityFilter<T extends Entity> {

  List<T> filter(List<T> entities);
}
