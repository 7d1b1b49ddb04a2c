/*
 * Enum of logging styles, each holding the string that getEnumValue returns through EnumType.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum LogType implements EnumType {
  DEFAULT(""),
  DETAILED("detail");

  private String enumValue;

  LogType(String enumValue) {
    this.enumValue = enumValue;
  }

  @Override
  public String getEnumValue() {
    return enumValue;
  }
}
