/*
 * Per-user display settings that are nested in a User: a preferred time zone string and a color
 * theme. Each field starts from a class default, so a new instance already passes its own
 * constraints.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.cisco.ngfw.onbox.annotations.TimeZone;

import javax.validation.constraints.NotNull;

public class UserPreferences extends NestedEntity {

  public enum ColorTheme {
    NORMAL_CISCO_IDENTITY,
    NORMAL_ORANGE,
    NORMAL_BLUE,
    HIGH_CONTRAST_MODE,
    FILTERED_COLORS
  }

  private static final ColorTheme DEFAULT_COLOR_THEME = ColorTheme.NORMAL_CISCO_IDENTITY;
  private static final String DEFAULT_TIMEZONE = "UTC";

  @TimeZone
  @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  private String preferredTimeZone = DEFAULT_TIMEZONE;

  @NotNull
  private ColorTheme colorTheme = DEFAULT_COLOR_THEME;

  public String getPreferredTimeZone() {
    return preferredTimeZone;
  }

  public void setPreferredTimeZone(String preferredTimeZone) {
    this.preferredTimeZone = preferredTimeZone;
  }

  public ColorTheme getColorTheme() {
    return colorTheme;
  }

  public void setColorTheme(ColorTheme colorTheme) {
    this.colorTheme = colorTheme;
  }

}
