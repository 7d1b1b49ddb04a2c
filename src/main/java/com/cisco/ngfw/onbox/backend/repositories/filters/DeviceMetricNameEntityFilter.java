/*
 * Keeps the device metrics whose name fits one criterion, whose value may list several names
 * separated by commas. One predicate is built per name according to the operator, and the
 * predicates are joined into one before the list is filtered.
 */
package com.cisco.ngfw.onbox.backend.repositories.filters;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.devicemetric.DeviceMetricBase;

import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class DeviceMetricNameEntityFilter<T extends DeviceMetricBase> implements EntityFilter<T> {

  private static final String FILTER_VALUE_DELIMITER_REGEX = ",";

  private FilterCriteria filterCriteria;

  public DeviceMetricNameEntityFilter(FilterCriteria filterCriteria) {
    this.filterCriteria = filterCriteria;
  }

  /**
   * The predicate is built once per call, so an unsupported operator or a bad value throws even
   * when the list is empty.
   */
  @Override
  public List<T> filter(List<T> entities) {
    return entities
        .stream()
        .filter(getFilterPredicate())
        .collect(Collectors.toList());
  }

  private Predicate<T> getFilterPredicate() {
    // A value such as "cpu,mem" becomes two predicates combined into one. An empty value still
    // splits into one empty token, and a lone "," gives no tokens, so the value is rejected.
    return Pattern.compile(FILTER_VALUE_DELIMITER_REGEX).splitAsStream(filterCriteria.getValue())
        .map(this::getFilterByNamePredicate)
        .reduce(this::accumulatePredicate)
        .orElseThrow(() -> new ApplicationException("VAL.invalidFilterValue"));
  }

  private Predicate<T> getFilterByNamePredicate(String value) {
    FilterCriteria.Operator operator = filterCriteria.getOperator();
    if (operator == FilterCriteria.Operator.EQUALS) {
      return deviceMetric -> deviceMetric.getName().equalsIgnoreCase(value);
    } else if (operator == FilterCriteria.Operator.NOTEQUALS) {
      return deviceMetric -> !deviceMetric.getName().equalsIgnoreCase(value);
    } else if (operator == FilterCriteria.Operator.SIMILAR) {
      // SIMILAR is a case-insensitive substring test, so cpu matches Total_CPU_Usage.
      return deviceMetric -> deviceMetric.getName().toLowerCase().contains(value.toLowerCase());
    } else {
      throw new ApplicationException("VAL.operatorNotSupported");
    }
  }

  /**
   * NOTEQUALS joins the predicates with AND and the other operators join them with OR. For the
   * value cpu,mem, EQUALS keeps names equal to either one, while NOTEQUALS keeps only names equal
   * to neither.
   */
  private Predicate<T> accumulatePredicate(Predicate<T> predicate1, Predicate<T> predicate2) {
    return filterCriteria.getOperator() == FilterCriteria.Operator.NOTEQUALS ?
        predicate1.and(predicate2) : predicate1.or(predicate2);
  }
}
