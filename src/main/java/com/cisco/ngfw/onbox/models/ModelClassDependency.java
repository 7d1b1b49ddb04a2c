/*
 * Management entity holding a list of model class names; the list is stored and returned as given,
 * with no copy or order check.
 */
package com.cisco.ngfw.onbox.models;

import java.util.List;

public class ModelClassDependency extends ManagementEntity
{
  /**
   * Stays null until the setter runs, so callers of the getter must handle null.
   */
  private List<String> sortedModelClassNames = null;

  public ModelClassDependency() {
  }

  public List<String> getSortedModelClassNames() {
    return sortedModelClassNames;
  }

  public void setSortedModelClassNames(List<String> orderedModelClassNames) {
    this.sortedModelClassNames = orderedModelClassNames;
  }
}
