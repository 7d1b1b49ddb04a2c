/*
 * Enum of the two external metric types, each holding the digit string "1" or "2" that
 * getEnumValue returns.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum MetricType implements EnumType {
  TYPE_1("1"),
  TYPE_2("2");

  private String enumValue;

  MetricType(String enumValue) {
    this.enumValue = enumValue;
  }

  @Override
  public String getEnumValue() {
    return enumValue;
  }
}
