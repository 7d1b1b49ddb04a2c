/*
 * General helpers shared across the application, each method standing alone with no shared mutable
 * state. It relocates fixed paths, compares version strings part by part and rejects query text
 * that looks like injected Cypher. It also packs a message template and its variables into one
 * colon-separated Base64 token and unpacks it again. The rest are null and emptiness checks over
 * varargs, and a character filter that turns text into a valid object name. The patterns and the
 * license template set are built once and only read.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.utils.Util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the framework and the services: file relocation, version ordering, the
 * encoded form of stored deployment messages and small null/empty checks.
 */
public final class Utils {

    private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);

    /**
     * Separator between the Base64 encoded template and expression variables of a stored message.
     */
    private static final String MSG_DATA_SEPARATOR = ":";

    /**
     * Templates that the license enforcement reports when a license is missing.
     */
    private static final Set<String> MISSING_LICENSE_TEMPLATES = new HashSet<>(Arrays.asList(
            "VAL.invalidBaseLicense", "VAL.invalidMalwareLicense", "VAL.invalidThreatLicense",
            "VAL.invalidURLfilterLicense", "VAL.invalidRavpnLicense"));

    /**
     * A built query holds its values as parameters; a statement separator or a comment in the
     * text means that some value went in as Cypher.
     */
    private static final Pattern CYPHER_INJECTION_PATTERN = Pattern.compile(";|//|/\\*");

    private static final Pattern VERSION_SEPARATOR = Pattern.compile("[.\\-_]");

    private static final Pattern NAME_INVALID_CHARS = Pattern.compile("[^a-zA-Z0-9_.+-]");

    private Utils() {
    }

    /**
     * Relocates a fixed path under the roots set in ims.conf.
     */
    public static String relocateFile(String file) {
        return Util.relocate(file);
    }

    /**
     * Compares two versions part by part, parts separated by '.', '-' or '_'. Numeric parts compare
     * as numbers, other parts as text; a missing part counts as 0. A null version is older than any
     * other. For example "6.4.0-102" is older than "6.10.0-5".
     *
     * @return a negative number, zero or a positive number as v1 is older than, equal to or newer
     * than v2
     */
    public static int versionCompare(String v1, String v2) {
        // Two nulls are equal, and a single null is older than any value.
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        String[] parts1 = VERSION_SEPARATOR.split(v1.trim());
        String[] parts2 = VERSION_SEPARATOR.split(v2.trim());
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String p1 = i < parts1.length ? parts1[i] : "0";
            String p2 = i < parts2.length ? parts2[i] : "0";
            int result;
            if (StringUtils.isNumeric(p1) && StringUtils.isNumeric(p2)) {
                // Leading zeros are stripped so that digit count decides first: "007" becomes "7"
                // and "000" becomes "0". This works for numbers of any length without overflow.
                String n1 = StringUtils.defaultIfEmpty(StringUtils.stripStart(p1, "0"), "0");
                String n2 = StringUtils.defaultIfEmpty(StringUtils.stripStart(p2, "0"), "0");
                // With equal digit counts, text order matches number order. For "6.4.0-102"
                // against "6.10.0-5", the second parts are "4" and "10": one digit against two, so
                // the result is -1.
                result = n1.length() != n2.length() ? Integer.compare(n1.length(), n2.length()) : n1.compareTo(n2);
            } else {
                // A part that is numeric on only one side is compared as text, so "1.0.rc" against
                // "1.0" compares "rc" with "0".
                result = p1.compareTo(p2);
            }
            if (result != 0) {
                // Normalizes compareTo's distance to -1, 0 or 1.
                return Integer.signum(result);
            }
        }
        return 0;
    }

    /**
     * Rejects a built Cypher query whose text holds a statement separator or a comment.
     *
     * @throws ApplicationException if the query carries injected Cypher
     */
    public static void checkQueryForCypherInjection(CharSequence query) {
        if (query != null && CYPHER_INJECTION_PATTERN.matcher(query).find()) {
            LOGGER.error("Rejected cypher query with injected code: {}", query);
            // Only a generic message key goes to the caller; the rejected query text appears only
            // in the log.
            throw new ApplicationException("GENERAL.unknownError");
        }
    }

    /**
     * Encodes a message template and its expression variables into the single token that a
     * {@link com.cisco.ngfw.onbox.models.DeploymentStatusMessage} stores: each part Base64 encoded,
     * parts joined by ':'.
     */
    public static String encodeMsgData(String messageTemplate, String... expressionVariables) {
        // A null template or variable is encoded as an empty string, so after decoding it comes
        // back as "", not null.
        StringBuilder sb = new StringBuilder(encode(messageTemplate));
        if (expressionVariables != null) {
            for (String variable : expressionVariables) {
                sb.append(MSG_DATA_SEPARATOR).append(encode(variable));
            }
        }
        return sb.toString();
    }

    /**
     * Reverse of {@link #encodeMsgData(String, String...)}.
     *
     * @throws IllegalArgumentException if the text is not an encoded message
     */
    public static MessageData decodeMsgData(String encoded) {
        // The -1 limit keeps trailing empty parts, so an empty last variable survives. A token
        // with no ':' gives a template and an empty variable array; a part that is not Base64
        // makes decode throw IllegalArgumentException.
        String[] parts = encoded.trim().split(MSG_DATA_SEPARATOR, -1);
        String[] variables = new String[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            variables[i - 1] = decode(parts[i]);
        }
        return new MessageData(decode(parts[0]), variables);
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(StringUtils.defaultString(text).getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }

    /**
     * @return true if the template is one that the license enforcement gives for a missing license
     */
    public static boolean isMissingLicenseMessage(String messageTemplate) {
        return messageTemplate != null && MISSING_LICENSE_TEMPLATES.contains(messageTemplate);
    }

    public static boolean anyNonEmpty(Collection<?>... collections) {
        return Arrays.stream(collections).anyMatch(c -> c != null && !c.isEmpty());
    }

    public static boolean anyNotNull(Object... values) {
        return Arrays.stream(values).anyMatch(Objects::nonNull);
    }

    public static boolean allNotNull(Object... values) {
        return Arrays.stream(values).allMatch(Objects::nonNull);
    }

    /**
     * A value is present when it is set; a Boolean only when it is true.
     */
    public static boolean anyPresent(Object... values) {
        // Boolean.FALSE counts as absent, while any other non-null value counts as present,
        // including an empty string and zero.
        return Arrays.stream(values).anyMatch(v -> v != null && !Boolean.FALSE.equals(v));
    }

    /**
     * Makes an object name of the text: each character that a name may not hold becomes '_'.
     */
    public static String sanitizeNameString(String name) {
        // For example, "my name!" becomes "my_name_".
        String sanitized = NAME_INVALID_CHARS.matcher(name).replaceAll("_");
        // a name starts with a letter, a digit or '_'
        if (!sanitized.isEmpty() && ".+-".indexOf(sanitized.charAt(0)) >= 0) {
            // Replaces only the first character, so "-web" becomes "_web". Other invalid first
            // characters were already turned into '_' above.
            sanitized = "_" + sanitized.substring(1);
        }
        return sanitized;
    }
}
