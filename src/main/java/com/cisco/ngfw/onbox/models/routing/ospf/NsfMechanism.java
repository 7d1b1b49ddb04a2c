/*
 * Enum of the four NSF capability mechanisms, each holding the lowercase string that getEnumValue
 * returns.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum NsfMechanism implements EnumType  {
  CISCO("cisco"),
  IETF("ietf"),
  BOTH("both"),
  /**
   * The comma before the semicolon is legal Java and adds no constant.
   */
  NONE("none"),;

  private String enumValue;

  NsfMechanism(String enumValue) {
    this.enumValue = enumValue;
  }

  @Override
  public String getEnumValue() {
    return enumValue;
  }
}
