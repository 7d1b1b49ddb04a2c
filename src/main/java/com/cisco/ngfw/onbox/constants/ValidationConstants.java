/*
 * Holds shared regular-expression patterns, length limits and method-name strings that validation
 * code reads as constants. Several patterns carry no ^ or $ anchors, so whether they must cover
 * the whole input depends on the matching call the caller uses.
 */
package com.cisco.ngfw.onbox.constants;

/**
 * This interface contains general constants used in validation logic
 */
public interface ValidationConstants {

    /**
     * Matches the 8-4-4-4-12 grouping of hex digits in either letter case; it is anchored only at
     * the start, so a search-style match would also accept text after the last group.
     */
    public static final String UUID_VALIDATION_REGEX = "^[a-fA-F0-9]{8}-" +
            "[a-fA-F0-9]{4}-" +
            "[a-fA-F0-9]{4}-" +
            "[a-fA-F0-9]{4}-" +
            "[a-fA-F0-9]{12}";

    public static final int MAX_NAME_LENGTH = 128;

    public static final int MAX_USERNAME_LENGTH = 128;

    public static final int MIN_USERNAME_LENGTH = 3;

    public static final int MIN_PASSWORD_LENGTH = 8;

    public static final int MAX_PASSWORD_LENGTH = 128;

    public static final int MAX_FQDN_LINA_LENGTH = 128;

    public static final int MAX_SERVER_SECRET_KEY_LENGTH = 64;

    public static final String PROPERTY_CONSTRAINT_VALIDATION_REGEX =
            "[a-zA-Z0-9\\.,_\\- ]*";

    public static final String PROPERTY_CONSTRAINT_FTS_VALIDATION_REGEX =
            "[a-zA-Z0-9\\*.,_\\- ?]*";

    /**
     * A negated class: it matches one character outside the allowed set (letters, digits, *, .,
     * comma, _, - and space) rather than a whole valid string.
     */
    public static final String UNSUPPORTED_CHARS_IGNORED =
            "[^a-zA-Z0-9\\*.,_\\- ]";

    public static final String PROPERTY_CONSTRAINT_NUMERIC_VALIDATION_REGEX =
            "[0-9]*";

    public static final String FILENAME_VALIDATION_REGEX =
            "^\\w[\\w\\.+-]*$";

    public static final String NAME_NON_WHITESPACE_VALIDATION_REGEX =
            "\\S+";

    public static final String NAME_NUMERIC_VALIDATION_REGEX =
            "\\d+";

    public static final String SECRET_KEY_VALIDATION_REGEX =
            "[A-Za-z0-9$&\\\\-_.+@!]+";

    public static final String NAME_VALIDATION_REGEX =
            "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*";

    public static final String CLI_VARIABLE_NAME_VALIDATION_REGEX =
            "^\\w[\\w+-]*";

    /**
     * Either one letter, digit or underscore, or a longer name that starts with one of those and
     * does not end in a space; "my net" matches but "my net " does not.
     */
    public static final String NAME_WITH_SPACE_VALIDATION_REGEX =
            "(^[a-zA-Z0-9_]$)|"
            + "(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)";

    public static final String NAME_WITH_SPACE_OR_PARENTHESIS_REGEX =
            "(^[a-zA-Z0-9_]$)|"
            + "(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.\\(\\)+-]*[a-zA-Z0-9_\\.+-]$)";

    /**
     * Accepts the empty string, or text that may open with one word character and must end in a
     * closing brace, word character, dot, plus or hyphen.
     */
    public static final String MUSTACHE_TEMPLATE_REGEX =
            "^$|^\\w?[ }{\\w\\.+-/]*[}\\w\\.+-]$";

    /**
     * A leading slash and word characters at both ends, with slashes allowed between; "/a/b"
     * matches but "/a/" and the three-character "/ab" do not.
     */
    public static final String SMART_CLI_QUALIFIED_PATH_REGEX =
            "^/\\w[/\\w]+\\w$";

    /**
     * Either the empty string or one slash followed by word characters, such as "/name".
     */
    public static final String SMART_CLI_QUALIFIER_REGEX =
            "^(/\\w+)?$";

    public static final String NAME_NO_DOT_VALIDATION_REGEX =
            "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$";

    /**
     * Names start with a 14-digit number whose first digit is nonzero, then the literal
     * ".NGFW_backup." and a name part.
     */
    public static final String BACKUP_ARCHIVE_REGEX =
            "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*";

    public static final String OPTIONAL_NAME_VALIDATION_REGEX =
            "(^$)|(^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*)";

    public static final String LOWERCASE_NAME_ONLY_PLUS_EMPTYSTRING_VALIDATION_REGEX =
            "(^$)|(^[a-z0-9_][ a-z0-9_\\.+-]*$)";

    public static final String CREATE_METHOD_NAME = "create";

    public static final String UPDATE_METHOD_NAME = "update";

    public static final String DELETE_METHOD_NAME = "delete";

    public static final String CREATE_DEPENDENT_METHOD_NAME =
            "createContained";

    public static final String UPDATE_DEPENDENT_METHOD_NAME =
            "updateContained";

    public static final String DELETE_DEPENDENT_METHOD_NAME =
            "deleteContained";

    public static final String UPDATE_RULES_METHOD_NAME =
            "updateRules";

    /**
     * Two alternatives: a dotted host name needing at least one dot, with labels of at most 63
     * characters, or an IPv6-style run of hex groups ending either in a hex pair or a dotted-quad
     * tail whose octets are limited to 0-255.
     */
    public static final String HOSTNAME_REGEX =
            "([0-9a-zA-Z]([0-9a-zA-Z-]{0,62}\\.)([0-9a-zA-Z-]{1,63}\\.)*[0-9a-zA-Z]{1,63})|"
            + "(([0-9a-fA-F]{0,4}:){0,6}(([0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4})|(((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4})))";

    public static final String COUNTRY_CODE_NAME_REGEX =
            "^[A-Z]{2}$";

    public static final String ONLY_LETTERS_REGEX =
            "^[A-Za-z]+$";

    public static final String HOST_NAME_REGEX =
            "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([a-zA-Z0-9]|[a-zA-Z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";

    public static final String SEARCH_DOMAIN_REGEX =
            "^((([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([a-zA-Z0-9]|[a-zA-Z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])|)$";

    public static final String PORT_NUMBER_REGEX = "^[1-9]{1}[0-9]*$";

    /**
     * Two numbers with no leading zero, joined by a hyphen with optional spaces, for example "1000
     * - 2000".
     */
    public static final String PORT_RANGE_REGEX =
            "^[1-9]{1}[0-9]*+[ ]*[-][ ]*[1-9]{1}[0-9]*$";
    public static final String JAVA_VARIABLE_NAME_REGEX =
            "^[a-zA-Z_][a-zA-Z_0-9]*$";

    /**
     * The back-reference finds a letter repeated at once, as in "aa"; it is case-sensitive, so
     * "aA" is no repeat.
     */
    public static final String PASSWORD_CONSECUTIVE = "([a-zA-Z])\\1";

    public static final String PASSWORD_UPPERCASE = "[A-Z]";

    public static final String PASSWORD_LOWERCASE = "[a-z]";

    public static final String PASSWORD_SPECIALCHAR = "[^a-zA-Z0-9]";

    public static final String PASSWORD_DIGIT = "[0-9]";

    /**
     * Without DOTALL the dot stops at line breaks, so any newline makes this fail; the multi-line
     * variant below uses [^;], which also matches newlines.
     */
    public static final String SQL_INJECTION_PREVENTION = "^((?!;).)*$";

    public static final String SQL_INJECTION_PREVENTION_MULTI_LINE = "^[^;]*$";

    public static final int MAX_DESCRIPTION_LENGTH = 200;

    public static final int MAX_CLI_COMMAND_LENGTH = 1024;

    /**
     * One to eight characters starting with a non-digit, or two to eight starting with a digit
     * whose next character is not whitespace; a lone digit fails, and a digit then whitespace is
     * what SECRET_REGEX matches.
     */
    public static final String AUTH_KEY_REGEX =
            "(\\D.{0,7}|\\d\\S.{0,6})";

    /**
     * Same shape as AUTH_KEY_REGEX with the limit raised to sixteen characters.
     */
    public static final String DIGEST_KEY_REGEX =
            "(\\D.{0,15}|\\d\\S.{0,14})";

    public static final String SECRET_REGEX =
            "^(\\d|\\d\\s+\\S*)";

    public static final String USERNAME_WITH_NO_SPACES_REGEX =
            "[^\\s]+$";

    /**
     * The lookahead caps the whole name at 1 to 127 characters; no label may start or end with a
     * hyphen, so "a-b.example" passes but "-a.example" fails.
     */
    public static final String FQDN_REGEX =
            "(?=^.{1,127}$)(^(((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))|((?!-)[a-zA-Z0-9\\-]{1,127}(?<!-)\\.)+(?!-)[a-zA-Z0-9\\-]{1,127}(?<!-))$)";

    public static final String NUMERIC_REGEX =
            "\\d|[1-9]\\d+";

    public static final String IPv4_ADDRESS_REGEX =
            "(?:(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])";
    
    /**
     * Built from the two patterns above, so editing either changes this one too.
     */
    public static final String NUMERIC_OR_IPv4_ADDRESS_REGEX =
            "(" + NUMERIC_REGEX + ")|(" + IPv4_ADDRESS_REGEX + ")";

    /**
     * Accepts a plain decimal number or a dotted pair, for example "65000" or "1.10"; in the
     * dotted form the first part cannot be 0 but the second can.
     */
    public static final String AS_NUMBER_REGEX =
            "[1-9]\\d{0,8}|[1-3]\\d{9}|4[0-2]\\d[0-4]\\d[0-6][0-7][0-2]\\d[0-5]|(?:(?:[1-9]\\d{0,3}|[1-5]\\d{4}|6[0-5][0-5][0-3][0-5])\\.(?:0|[1-9]\\d{0,3}|[1-5]\\d{4}|6[0-5][0-5][0-3][0-5]))";

    public static final String ROUTING_OBJECT_REGULAR_EXPRESSION_REGEX =
            "^[^\\s?]+$";
    
    public static final String USERNAME_ANY_WHITESPACE_VALIDATION_REGEX =
            "\\s+";

    public static final String PREFIX_NAME_VALIDATION_REGEX =
            "[\\w-.]*";

    public static final String DESCRIPTION_VALIDATION_REGEX = "[^\\s?]+";

    /**
     * Allowed printable ASCII is 0x21-0x7E except '?', so a match means the text has a space, '?',
     * a control or a non-ASCII character.
     */
    public static final String LINA_ASCII_CHARACTER_VALIDATION_REGEX =
            "[^\\x21-\\x3E\\x40-\\x7E]+";

    public static final int MAX_RAVPN_USERNAME_LENGTH = 64;

    public static final int MIN_RAVPN_USERNAME_LENGTH = 4;

    public static final int MAX_SEARCH_DOMAIN_LENGTH = 63;

    public static final String SHA512_REGEX =
            "^[a-fA-F0-9]{128}$";

    /**
     * Five groups of six letters or digits, each followed by a hyphen, then four more: 39
     * characters in all.
     */
    public static final String RESERVATION_AUTHORIZATION_CODE_REGEX =
            "(([A-Za-z0-9]){6}-){5}[A-Za-z0-9]{4}";
}
