/*
 * Base for user types in which the inherited name serves as the string form and as the validated
 * property: it must be non-null, contain no semicolon or line break, and pass the HTML check.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class UserBase extends ConfigEntity {

  @Override
  public String toString() {
    return name;
  }

  @Override
  @NotNull
  @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
  @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }
}
