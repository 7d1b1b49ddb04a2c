/*
 * Holds shared validation limits and regular-expression strings as interface constants: length and
 * count bounds, patterns for names, filenames, hostnames, ports, IPv4 and keys, password-strength
 * checks, and numeric ranges for MTU, SLA and EtherChannel values. The patterns are plain strings
 * rather than compiled Pattern objects, and only some carry ^ or $ anchors, so whether a pattern
 * must cover a whole value depends on how it is applied. A handful of method-name strings are kept
 * here as well.
 */
package com.cisco.ngfw.onbox.constants;

public interface ValidationConstants {
    /**
     * Accepts hex digits of either case in hyphen-separated groups of 8, 4, 4, 4 and 12, e.g.
     * 123e4567-e89b-12d3-a456-426614174000.
     */
    String UUID_VALIDATION_REGEX = "^[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    String PARAMETER_NAME_REGEX = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.-]*$";

    int MAX_NAME_LENGTH = 128;
    int MAX_USERNAME_LENGTH = 128;
    int MIN_USERNAME_LENGTH = 3;
    int MIN_PASSWORD_LENGTH = 8;
    int MAX_PASSWORD_LENGTH = 128;
    int MAX_FQDN_LINA_LENGTH = 128;
    int MAX_VPDN_GROUP_LENGTH = 127;
    int MAX_SERVER_SECRET_KEY_LENGTH = 64;
    int CONFIGIMPORT_FILENAME_LENGTH = 60;

    int MAX_SNMP_LOCATION_LENGTH = 233;
    int MAX_SNMP_CONTACT_LENGTH = 234;
    int MAX_SNMP_HOST_WITH_ENABLED_TRAP_COUNT = 128;
    int MAX_SNMP_HOSTS_COUNT = 4000;
    int MIN_SNMP_AUTHENTICATION_PASSWORD_LENGTH = 8;
    int MAX_SNMP_AUTHENTICATION_PASSWORD_LENGTH = 257;
    int MIN_SNMP_ENCRYPTION_PASSWORD_LENGTH = 8;
    int MAX_SNMP_ENCRYPTION_PASSWORD_LENGTH = 257;
    int MAX_SNMP_COMMUNITY_LENGTH = 32;
    // SNMP Configuration Name
    int MAX_SNMP_NAME_LENGTH = 33;

    // Maximum filename length
    int OS_MAX_FILENAME_LENGTH = 255;

    //Hostname length limit
    int MAX_FQDN_PERL_LENGTH = 255;

    String PROPERTY_CONSTRAINT_VALIDATION_REGEX = "[a-zA-Z0-9\\.,_\\- ]*";
    /**
     * Besides ASCII letters, digits and the listed punctuation, accepts every code point from
     * U+0080 to U+9FFF, any whitespace, and '*', '!', ':', '~' and '?'.
     */
    String PROPERTY_CONSTRAINT_FTS_VALIDATION_REGEX = "[\\u0080-\\u9fff\\d\\s_a-zA-Z0-9\\*.,_\\-\\!:~ ?]*";
    /**
     * This is a negated class, so it matches one disallowed character rather than a valid value.
     * The allowed set keeps '%' and leaves out '*' and '?', and the pattern below swaps '%' for
     * '*'.
     */
    String UNSUPPORTED_SQLITE_CHARS_IGNORED = "[^\\u0080-\\u9fff\\d\\s_a-zA-Z0-9%.,_\\-\\!:~ ]";
    String UNSUPPORTED_CHARS_IGNORED = "[^\\u0080-\\u9fff\\d\\s_a-zA-Z0-9\\*.,_\\-\\:!~]";
    String PROPERTY_CONSTRAINT_NUMERIC_VALIDATION_REGEX = "[0-9]*";
    String FILENAME_VALIDATION_REGEX = "^\\w[\\w\\.+-]*$";
    String NAME_NON_WHITESPACE_VALIDATION_REGEX = "\\S+";
    String NAME_NON_WHITESPACE_NON_QUESTIONMARK_VALIDATION_REGEX = "[^?\\r\\n\\t\\f\\v ]+";
    String NAME_NUMERIC_VALIDATION_REGEX = "\\d+";
    String SECRET_KEY_VALIDATION_REGEX = "[A-Za-z0-9$&+@^.!\\]\\-_\\\\]+";

    //Accepts only alpha-numeric with '.','_' ,'-' and '+' as special characters
    String NAME_VALIDATION_REGEX = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*";
    //Name with an optional "sse:" prefix
    String CONFIGIMPORT_FILENAME_VALIDATION_REGEX = "^(sse:)?[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*";

    // Accepts only alpha-numeric with ' ', '.', ',', '_', '-' and '+' as special characters
    String NAME_VALIDATION_SPACE_COMMA_REGEX = "^[a-zA-Z0-9_][ a-zA-Z0-9_\\.\\,+-]*";
    String CLI_VARIABLE_NAME_VALIDATION_REGEX = "^\\w[\\w+-]*";
    /**
     * Accepts either a single name character, or a name with inner spaces whose first character is
     * a letter, digit or underscore and whose last is not a space: 'a b' passes, while 'a ' and '
     * a' fail.
     */
    String NAME_WITH_SPACE_VALIDATION_REGEX = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)";
    /**
     * Parentheses and '/' are allowed inside. The last character may be ')' but not '(' or '/', so
     * 'port (1)' passes and 'port (' fails.
     */
    String NAME_WITH_SPACE_OR_PARENTHESIS_REGEX = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.\\(\\)\\/+-]*[a-zA-Z0-9_\\.\\)+-]$)";
    /**
     * Accepts the empty string, or text of word characters, spaces, braces and punctuation ending
     * in '}', a word character, '.', '+' or '-'. For example, '{{name}}' passes: the optional \w
     * takes nothing, the middle class takes '{{name}', and the last '}' ends it.
     */
    String MUSTACHE_TEMPLATE_REGEX = "^$|^\\w?[ }{\\w\\.+-/]*[}\\w\\.+-]$";
    /**
     * Requires a leading '/' and at least three more characters, the first and last being word
     * characters: '/abc' and '/a/b' pass, while '/ab' fails.
     */
    String SMART_CLI_QUALIFIED_PATH_REGEX = "^/\\w[/\\w]+\\w$";
    String SMART_CLI_QUALIFIER_REGEX = "^(/\\w+)?$";

    // Alpha-numeric name without dots, with '_', '+' and '-' allowed after the first character
    String NAME_NO_DOT_VALIDATION_REGEX = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$";
    // <14-digit date stamp>.NGFW_backup.<name>
    // invalid: 1234.NGFW_backup.correctName, 1234567890123.NGFW_backup.correctName
    String BACKUP_ARCHIVE_REGEX = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*";

    String OPTIONAL_NAME_VALIDATION_REGEX = "(^$)|(^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*)"; // empty string allowed

    // Accepts only lower-case alpha-numeric with '.','_', '+' and '-' as special characters, or empty string
    String LOWERCASE_NAME_ONLY_PLUS_EMPTYSTRING_VALIDATION_REGEX = "(^$)|(^[a-z0-9_][a-z0-9_\\.+-]*$)";

    // Method names
    String CREATE_METHOD_NAME = "create";
    String UPDATE_METHOD_NAME = "update";
    String DELETE_METHOD_NAME = "delete";
    String CREATE_DEPENDENT_METHOD_NAME = "createContained";
    String UPDATE_DEPENDENT_METHOD_NAME = "updateContained";
    String DELETE_DEPENDENT_METHOD_NAME = "deleteContained";
    String SCAN_INTERFACES_FOR_PRESENCE_METHOD_NAME = "scanInterfacesForPresence";

    //Hostname accept domain name or ipv4/ipv6 address.
    String HOSTNAME_REGEX = "([0-9a-zA-Z]([0-9a-zA-Z-]{0,62}\\.)([0-9a-zA-Z-]{1,63}\\.)*[0-9a-zA-Z]{1,63})|(([0-9a-fA-F]{0,4}:){0,6}(([0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4})|(((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4})))";

    String COUNTRY_CODE_NAME_REGEX = "^[A-Z]{2}$";
    String ONLY_LETTERS_REGEX = "^[A-Za-z]+$";
    String HOST_NAME_REGEX = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([a-zA-Z0-9]|[a-zA-Z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";
    String SEARCH_DOMAIN_REGEX = "^((([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([a-zA-Z0-9]|[a-zA-Z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])|)$";
    /**
     * Each label is 1 to 63 letters, digits or hyphens and does not begin or end with '-', or it
     * is a lone '*'. Every label is followed by a dot, and the end is 2 to 6 letters or one '*'.
     * So '*.example.com' passes, and 'example' fails because at least one dotted label is
     * required.
     */
    String DOMAIN_NAME_WITH_ASTERISK = "^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)|((?!-)\\*(?<!-)\\.))+([A-Za-z]{2,6}|\\*{1})$";
    String HTTP_LIKE_PREFIX = "^(http|https).*";
    String URL_DEFINITION_REGEX = "^((((https?|ftps?|gopher|telnet|nntp)://)|(mailto:|news:))(%[0-9A-Fa-f]{2}|[-()_.!~*';/?:@&=+$,A-Za-z0-9])+)([).!';/?:,][[:blank:|:blank:]])?$";
    String PORT_NUMBER_REGEX = "^[1-9]{1}[0-9]*$";
    /**
     * Two numbers without a leading zero, joined by '-' with optional spaces, e.g. '80 - 443'.
     * There is no upper bound, so '1-99999' also passes. The possessive '*+' never gives digits
     * back once taken.
     */
    String PORT_RANGE_REGEX = "^[1-9]{1}[0-9]*+[ ]*[-][ ]*[1-9]{1}[0-9]*$";

    String JAVA_VARIABLE_NAME_REGEX = "^[a-zA-Z_][a-zA-Z_0-9]*$";

    //Password check patterns
    String PASSWORD_CONSECUTIVE = "([a-zA-Z])\\1";
    String PASSWORD_UPPERCASE = "[A-Z]";
    String PASSWORD_LOWERCASE = "[a-z]";
    String PASSWORD_SPECIALCHAR = "[^a-zA-Z0-9]";
    String PASSWORD_DIGIT = "[0-9]";
    /**
     * The lookahead rejects any ';', and since '.' does not match line terminators, a value
     * containing a newline fails as well. The multi-line variant below accepts newlines and still
     * rejects ';'.
     */
    String SQL_INJECTION_PREVENTION = "^((?!;).)*$";
    String SQL_INJECTION_PREVENTION_MULTI_LINE = "^[^;]*$";

    int MAX_DESCRIPTION_LENGTH = 200;
    int MAX_CLI_COMMAND_LENGTH = 1024;

    // Authentication (up to 8 chars) and digest (up to 16 chars) keys
    String AUTH_KEY_REGEX = "(\\D.{0,7}|\\d\\S.{0,6})";
    /**
     * Accepts a non-digit followed by up to 15 more characters, or a digit followed by a non-space
     * and up to 14 more, which gives 1 to 16 characters. A lone digit such as '7' fails, and so
     * does '1 abc'.
     */
    String DIGEST_KEY_REGEX = "(\\D.{0,15}|\\d\\S.{0,14})";
    /**
     * Accepts exactly the digit-led shapes the key patterns reject: a single digit, or a digit,
     * whitespace, then optional non-space text, e.g. '7 abc'.
     */
    String SECRET_REGEX = "^(\\d|\\d\\s+\\S*)";
    String USERNAME_WITH_NO_SPACES_REGEX = "[^\\s]+$";

    //numeric or IPv4 address
    String NUMERIC_REGEX = "\\d|[1-9]\\d+";
    String IPv4_ADDRESS_REGEX = "(?:(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])";
    String NUMERIC_OR_IPv4_ADDRESS_REGEX = "(" + NUMERIC_REGEX + ")|(" + IPv4_ADDRESS_REGEX + ")";
    //AS number in plain or dotted notation
    String AS_NUMBER_REGEX = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}"
            + "|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}"
            + "|[1-9]\\d{1,3}|[1-9]))\\.(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)";

    // any non whitespace string; also excluding '?'
    String ROUTING_OBJECT_REGULAR_EXPRESSION_REGEX = "^[^\\s?]+$";
    String USERNAME_ANY_WHITESPACE_VALIDATION_REGEX = "\\s+";
    String PREFIX_NAME_VALIDATION_REGEX = "[\\w-.]*";
    int MAX_NEIGHBOR_ADVANCED_SECRET_LENGTH = 25;

    String DESCRIPTION_VALIDATION_REGEX = "[^\\s?]+";
    // matches characters outside printable ASCII, and '?'
    String LINA_ASCII_CHARACTER_VALIDATION_REGEX = "[^\\x21-\\x3E\\x40-\\x7E]+";

    int MAX_RAVPN_USERNAME_LENGTH = 64;
    int MIN_RAVPN_USERNAME_LENGTH = 4;

    int MAX_SEARCH_DOMAIN_LENGTH = 63;

    // Tracked objects integer ranges.
    int MIN_SLA_ID = 1;
    /**
     * Integer.MAX_VALUE is 2147483647, so any positive int is within range.
     */
    int MAX_SLA_ID = Integer.MAX_VALUE;

    int MIN_SLA_MONITOR_TRACK_ID = 1;
    int MAX_SLA_MONITOR_TRACK_ID = 500;

    int MAX_NUM_ETHERCHANNELS = 48;
    int WM_DESKTOP_ETHERCHANNEL_ID_START_INDEX = 1;
    int WM_DESKTOP_ETHERCHANNEL_ID_END_INDEX = 8;
    int MAX_NUM_MEMBER_INTERFACES_KPWM = 8;

    String INTEGRATION_KEY = "^[A-Z0-9]+$";

    String SHA256_REGEX = "^[a-fA-F0-9]{64}$";
    String SHA512_REGEX = "^[a-fA-F0-9]{128}$";
    String INTURSIONRULENAMEFORMAT = "[0-9]+:[0-9]+";

    // 1280 is the minimum MTU for ipv6
    int IPV6_MTU_MIN = 1280;
    // maximum MTU size for mio form factor
    int MIO_PLATFORM_MTU_MAX = 9184;

    // MTU_MAX for vFTD max jumbo frame size is 9000 bytes.
    int VFTD_MTU_MAX = 9000;

    // MTU range
    long MTU_MIN = 64L;
    long MTU_MAX = 9198L;

    // Management interface MTU range
    long MGMT_IP_MTU_MIN = 68L;
    long MGMT_IP_MTU_MAX = 1500L;

}
