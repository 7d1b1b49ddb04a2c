package com.cisco.ngfw.onbox.exceptions;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Category of a message data, serialized to JSON by its category name.
 */
public enum MessageCategory {
  /**
   * The enum constant name must match the first segment of a message key, e.g. "VAL.X" gives VAL.
   */
  GENERAL("General"),
  VAL("Validation"),
  DEPLOY("Deployment");

  String categoryName;

  MessageCategory(String categoryName) {
    this.categoryName = categoryName;
  }

  @JsonValue
  public String getCategoryName() {
    return categoryName;
  }
}
