package com.cisco.ngfw.onbox.models;

import java.util.Arrays;
import java.util.Optional;

/**
 * Allowed URL cache reload intervals, in hours.
 */
public enum URLCacheReloadTTL {
    /**
     * Declaration order must stay ascending, because rounding down walks values in this order.
     */
    NEVER(0),
    TWO_HRS(2),
    FOUR_HRS(4),
    EIGHT_HRS(8),
    TWELVE_HRS(12),
    TWENTY_FOUR_HRS(24),
    FOURTY_EIGHT_HRS(48),
    ONE_WEEK(168);

    private Integer value;

    URLCacheReloadTTL(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return this.value;
    }

    /**
     * Retrieves the {@link URLCacheReloadTTL} by its value.
     *
     * @param value - the value in hours
     * @return the matching enum, or the nearest allowed one below the value
     */
    public static URLCacheReloadTTL getUrlCacheReloadTTLByValue(Integer value) {
        // An exact match wins; the fallback is computed eagerly even when a match is found, so a
        // null value throws there.
        Optional<URLCacheReloadTTL> foundCacheReload = Arrays.asList(URLCacheReloadTTL.values()).stream()
                .filter(urlCacheReloadTTL -> urlCacheReloadTTL.getValue().equals(value)).findFirst();

        // Values that are not allowed are rounded down to the nearest allowed one
        return foundCacheReload
            .orElse(URLCacheReloadTTL.roundValueDownToTheNearestAllowed(value));
    }

    /**
     * Given a valueToRound, round it down to the nearest allowed value.
     * A value of 1 maps to TWO_HRS; values above the largest allowed one map to ONE_WEEK.
     *
     * @param valueToRound the value in hours
     * @return the nearest allowed value not above valueToRound
     */
    private static URLCacheReloadTTL roundValueDownToTheNearestAllowed(Integer valueToRound) {
        // 1 is the only value that rounds up, since rounding down would give NEVER.
        Integer SPECIAL_CASE_NUMBER = 1;
        if (SPECIAL_CASE_NUMBER.equals(valueToRound)) {
            return URLCacheReloadTTL.TWO_HRS;
        }

        /*
         * Walk the values in ascending order and return the one before the first value
         * that is greater than valueToRound, e.g. 7 gives FOUR_HRS.
         */
        URLCacheReloadTTL[] values = URLCacheReloadTTL.values();

        // Values below 2 other than 1, for example 0 or negatives, stop at index 1 and return
        // NEVER.
        for (int i = 0; i < values.length; i++) {
            /*
             * Important:  must exclude previous that may be null
             */
            if (i > 0 && values[i].getValue() > valueToRound && values[i - 1] != null) {
                return values[i - 1];
            }
        }

        /*
         * valueToRound is not below any allowed value, return the last element, ONE_WEEK
         */
        return URLCacheReloadTTL.ONE_WEEK;
    }

}
