/*
 * Per-user display settings, a time zone and a colour theme, which default to UTC and the Cisco
 * identity theme. compareTo works only as an equality test.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.FtsIgnore;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.TimeZone;

import javax.validation.constraints.NotNull;

@FtsIgnore
/*
 * Preferences of the user in the User model
 */
public class UserPreferences extends NestedEntity implements Comparable<UserPreferences> {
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
    /**
     * Default timezone is UTC
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String preferredTimeZone = DEFAULT_TIMEZONE;

    /**
     * The theme may not be null, so clearing it fails validation.
     */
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

    /**
     * Returns 0 only when both time zone strings are equal and both themes match. Every other
     * case, including a null argument, returns -1 from either side, so the method gives no real
     * ordering. Example: UTC with NORMAL_BLUE against UTC with HIGH_CONTRAST_MODE gives -1, and
     * swapping the two also gives -1.
     */
    @Override
    public int compareTo(UserPreferences o) {
        if (o != null) {
            return getPreferredTimeZone().equals(o.getPreferredTimeZone())
                    && this.getColorTheme() == o.getColorTheme()
                    ? 0 : -1;
        }
        return -1;
    }
}
