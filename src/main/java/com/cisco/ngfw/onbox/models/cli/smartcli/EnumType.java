package com.cisco.ngfw.onbox.models.cli.smartcli;

import org.apache.commons.lang3.StringUtils;

/**
 * Implemented by enums whose constants carry a string value.
 *
 */
public interface EnumType {
    /**
     * Obtain the value of the enum.
     *
     * @return Enum value
     */
    String getEnumValue();

    /**
     * Finds the constant of {@code enumType} whose value equals {@code enumValue}, ignoring case.
     * A blank value matches a constant with a blank value.
     *
     * @return the matching constant, or null if there is none
     */
    static <T extends Enum<T> & EnumType> T toEnum(final Class<T> enumType, final String enumValue) {

        // Constants are scanned in declaration order, so if two constants share a value ignoring
        // case, the first declared one wins.
        for (final T enumConstant : enumType.getEnumConstants()) {
            // Null, empty and whitespace-only values all count as blank, so any of them matches a
            // constant whose value is blank.
            if ((StringUtils.isBlank(enumConstant.getEnumValue()) && StringUtils.isBlank(enumValue)) || StringUtils
                    .equalsIgnoreCase(enumConstant.getEnumValue(), enumValue)) {
                return enumConstant;
            }
        }

        // Callers must handle null here; no exception is thrown for an unknown value.
        return null;
    }
}
