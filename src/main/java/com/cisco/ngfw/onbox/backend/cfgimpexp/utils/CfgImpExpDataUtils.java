package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class holds Utility methods for Config-Import/Export
 *
 */
public class CfgImpExpDataUtils {

    private static final Pattern PATTERN_KEY_VAL = Pattern.compile("^([a-zA-Z]+)\\s*=\\s*(.+)$");

    public static final String KEY_ID = "id";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_OTHERS = "_others";

    /**
     * Groups "key=value" strings by key, dropping duplicate values. Blank or null entries are
     * skipped. An unmatched string, or a key outside a non-empty expectedKeys, is stored whole
     * under "_others". A null or empty expectedKeys accepts every key. Keys are case-sensitive.
     */
    public static Map<String, Set<String>> parseKeyValuePairs(Collection<String> keyValueStrs,
            String[] expectedKeys) {
        Map<String, Set<String>> returnMap = new HashMap<>(keyValueStrs == null ? 0 : keyValueStrs.size());

        if (keyValueStrs == null || keyValueStrs.isEmpty()) {
            // Return immediately
            return returnMap;
        }

        final Set<String> expKeySet = (expectedKeys == null || expectedKeys.length == 0) ? new HashSet<>(0)
                : new HashSet<>(Arrays.asList(expectedKeys));

        for (String keyValueStr : keyValueStrs) {
            // Skip empty/null strings
            if (keyValueStr == null || StringUtils.isBlank(keyValueStr)) {
                continue;
            }

            // Strip leading/trailing spaces
            keyValueStr = keyValueStr.trim();

            // Match "[a-zA-Z]+\s*=\s*.+"
            Matcher m = PATTERN_KEY_VAL.matcher(keyValueStr);

            String key = null;
            String val = null;

            if (m.matches()) {
                // Key matched
                key = m.group(1); // Key = [a-zA-Z]+

                val = m.group(2); // Value = .+

                // Example: with expected {id, type}, "foo=bar" becomes "_others" → {"foo=bar"},
                // not "foo" → {"bar"}.
                if (expKeySet.size() > 0 && !expKeySet.contains(key)) {
                    // Key is NOT in expectedKeys array, put in "others" group
                    key = KEY_OTHERS;

                    // Set whole string as value
                    val = keyValueStr;
                }
            } else {
                // Pattern NOT matched, put in "others" group
                key = KEY_OTHERS;
                // Set whole string as value
                val = keyValueStr;
            }

            // Add this matched Key-Value string to the return map
            // Fetch (or create) the value list for this key

            Set<String> vals = returnMap.get(key);
            if (vals == null) {
                vals = new HashSet<>();
                returnMap.put(key, vals);
            }

            // Add value to the above list
            vals.add(val);
        } // for

        return returnMap;
    }

    /*
     * Parse values for keys id, type, name, and _others.
     * 
     * Note: type and name values are made lower-case; id and _others values are
     * added unchanged.
     */
    public static void parseTypeNameIdValues(Collection<String> keyValueStrs, Set<String> parsedTypes,
            Set<String> parsedNames, Set<String> parsedIds, Set<String> otherItems) {
        // Output sets are added to, not cleared, so repeated calls build up results; each must be
        // non-null.
        Map<String, Set<String>> keyValuesMap = CfgImpExpDataUtils.parseKeyValuePairs(keyValueStrs,
                new String[] { KEY_ID, KEY_TYPE, KEY_NAME });

        // Process id values
        if (keyValuesMap.containsKey(KEY_ID)) {
            parsedIds.addAll(keyValuesMap.get(KEY_ID));
        }

        // Process type values and add to types list
        if (keyValuesMap.containsKey(KEY_TYPE)) {
            for (String val : keyValuesMap.get(KEY_TYPE)) {
                parsedTypes.add(val.toLowerCase());
            }
        }

        // Process name values (toLowerCase() for case-insensitive comparison)
        if (keyValuesMap.containsKey(KEY_NAME)) {
            for (String val : keyValuesMap.get(KEY_NAME)) {
                parsedNames.add(val.toLowerCase());
            }
        }

        // Handle "others" keys
        // Note that we do not lowercase this list.
        if (keyValuesMap.containsKey(KEY_OTHERS)) {
            otherItems.addAll(keyValuesMap.get(KEY_OTHERS));
        }
    }
}
