/*
 * Builds and recognises the comment lines that mark where blocks of device CLI begin and end. Four
 * fixed lines bracket FDM CLI and default FDM CLI blocks. Smart CLI and FlexConfig blocks use
 * start and end lines that carry a UUID and a name, and each of these also has a negated form. The
 * get...Line methods produce these lines and parseCliLine reads them back into a
 * DelimiterLineInfo, so the format strings and the two patterns must change together.
 * isReservedCmdForDelimiter flags user input that begins with any reserved prefix.
 */
package com.cisco.ngfw.onbox.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinaCliDelimiterUtils {

    // Prefix for reserved tokens.
    //
    protected static final String RESERVED_SMART_CLI_PREFIX = "!!!SmartCli";
    protected static final String RESERVED_FLEX_CLI_PREFIX = "!!!FlexCli";
    /**
     * This prefix is read only by isReservedCmdForDelimiter; parseCliLine recognises FDM lines by
     * exact match instead.
     */
    protected static final String RESERVED_FDM_CLI_PREFIX = "!!!FdmCli";

    // Prefix token for negation of delimiters.
    //
    protected static final String NEGATE = "Negate";

    /**
     * parseCliLine compares these four lines exactly and does not trim them, so leading or
     * trailing whitespace makes a line a non-delimiter.
     */
    public static final String FDM_CLI_START_LINE = "!!!FdmCliStart";
    public static final String FDM_CLI_END_LINE = "!!!FdmCliEnd";
    public static final String FDM_CLI_DEFAULT_START_LINE = "!!!FdmCliDefaultStart";
    public static final String FDM_CLI_DEFAULT_END_LINE = "!!!FdmCliDefaultEnd";

    // Smart CLI delimiters line format:
    //
    // !!!SmartCliStart UUID=<uuid> Name=<name>
    // !!!SmartCliEnd UUID=<uuid> Name=<name>
    // !!!SmartCliNegateStart UUID=<uuid> Name=<name>
    // !!!SmartCliNegateEnd UUID=<uuid> Name=<name>
    //
    protected static final String SMART_CLI_START_LINE_FMT = "!!!SmartCliStart UUID=%s Name=%s";
    protected static final String SMART_CLI_END_LINE_FMT = "!!!SmartCliEnd UUID=%s Name=%s";
    protected static final String SMART_CLI_NEGATE_START_LINE_FMT = "!!!SmartCliNegateStart UUID=%s Name=%s";
    protected static final String SMART_CLI_NEGATE_END_LINE_FMT = "!!!SmartCliNegateEnd UUID=%s Name=%s";

    // FlexConfig delimiters line format:
    //
    // !!!FlexCliStart UUID=<uuid> Name=<name>
    // !!!FlexCliEnd UUID=<uuid> Name=<name>
    // !!!FlexCliNegateStart UUID=<uuid> Name=<name>
    // !!!FlexCliNegateEnd UUID=<uuid> Name=<name>
    //
    protected static final String FLEX_CLI_START_LINE_FMT = "!!!FlexCliStart UUID=%s Name=%s";
    protected static final String FLEX_CLI_END_LINE_FMT = "!!!FlexCliEnd UUID=%s Name=%s";
    protected static final String FLEX_CLI_NEGATE_START_LINE_FMT = "!!!FlexCliNegateStart UUID=%s Name=%s";
    protected static final String FLEX_CLI_NEGATE_END_LINE_FMT = "!!!FlexCliNegateEnd UUID=%s Name=%s";

    /**
     * Both patterns are applied with find() to the text left after the family prefix, so "Start
     * UUID=" also matches inside "NegateStart UUID=". The UUID group stops at the first
     * whitespace, and the name group takes the rest of the line, spaces included.
     */
    private static final Pattern START_UUID_NAME_PATTERN = Pattern.compile("Start UUID=([^\\s]+) Name=(.+)");
    private static final Pattern END_UUID_NAME_PATTERN = Pattern.compile("End UUID=([^\\s]+) Name=(.+)");

    public static String getFdmCliStartLine() {
        return FDM_CLI_START_LINE;
    }

    public static String getFdmCliEndLine() {
        return FDM_CLI_END_LINE;
    }

    public static String getFdmCliDefaultStartLine() {
        return FDM_CLI_DEFAULT_START_LINE;
    }

    public static String getFdmCliDefaultEndLine() {
        return FDM_CLI_DEFAULT_END_LINE;
    }

    /**
     * Arguments are inserted as given by String.format, so a null becomes the text "null"; a name
     * that contains spaces is still read back whole by the name group.
     */
    public static String getSmartCliStartLine(final String smartCliUuid, final String smartCliName) {
        return String.format(SMART_CLI_START_LINE_FMT, smartCliUuid, smartCliName);
    }

    public static String getSmartCliEndLine(final String smartCliUuid, final String smartCliName) {
        return String.format(SMART_CLI_END_LINE_FMT, smartCliUuid, smartCliName);
    }

    public static String getSmartCliNegateStartLine(final String smartCliUuid, final String smartCliName) {
        return String.format(SMART_CLI_NEGATE_START_LINE_FMT, smartCliUuid, smartCliName);
    }

    public static String getSmartCliNegateEndLine(final String smartCliUuid, final String smartCliName) {
        return String.format(SMART_CLI_NEGATE_END_LINE_FMT, smartCliUuid, smartCliName);
    }

    public static String getFlexCliStartLine(final String flexCliUuid, final String flexCliName) {
        return String.format(FLEX_CLI_START_LINE_FMT, flexCliUuid, flexCliName);
    }

    public static String getFlexCliEndLine(final String flexCliUuid, final String flexCliName) {
        return String.format(FLEX_CLI_END_LINE_FMT, flexCliUuid, flexCliName);
    }

    public static String getFlexCliNegateStartLine(final String flexCliUuid, final String flexCliName) {
        return String.format(FLEX_CLI_NEGATE_START_LINE_FMT, flexCliUuid, flexCliName);
    }

    public static String getFlexCliNegateEndLine(final String flexCliUuid, final String flexCliName) {
        return String.format(FLEX_CLI_NEGATE_END_LINE_FMT, flexCliUuid, flexCliName);
    }

    /**
     * Check if a user entered CLI command uses any reserved token or not.
     *
     * @param userEnteredCmd CLI command line string.
     *
     * @return true, if the command uses any reserved token.
     */
    public static boolean isReservedCmdForDelimiter(final String userEnteredCmd) {
        if (userEnteredCmd == null) {
            return false;
        }

        // Because the command is trimmed first, "  !!!FlexCliStart" counts as reserved. Any text
        // beginning with a reserved prefix counts, even text that parseCliLine would not accept,
        // such as "!!!FdmCliFoo".
        String cmd = userEnteredCmd.trim();
        return cmd.startsWith(RESERVED_SMART_CLI_PREFIX) || cmd.startsWith(RESERVED_FLEX_CLI_PREFIX) ||
                cmd.startsWith(RESERVED_FDM_CLI_PREFIX);
    }

    /**
     * @return true, if the line is one of the delimiter lines that parseCliLine reads.
     */
    public static boolean isDelimiterLine(final String linaCliLine) {
        // A malformed Smart CLI or FlexConfig line makes parseCliLine throw, so this check throws
        // as well rather than returning false.
        return parseCliLine(linaCliLine) != null;
    }

    public static DelimiterLineInfo parseCliLine(final String linaCliLine) {
        if (linaCliLine == null || linaCliLine.startsWith("!") == false) {
            // Only parse the line starting with '!', which is a comment line in FTD CLI.
            //
            return null;
        }

        if (FDM_CLI_START_LINE.equals(linaCliLine)) {
            return new DelimiterLineInfo(DelimiterLineType.FDM_CLI, true, null, null, false);
        }

        if (FDM_CLI_END_LINE.equals(linaCliLine)) {
            return new DelimiterLineInfo(DelimiterLineType.FDM_CLI, false, null, null, false);
        }

        if (FDM_CLI_DEFAULT_START_LINE.equals(linaCliLine)) {
            return new DelimiterLineInfo(DelimiterLineType.FDM_CLI_DEFAULT, true, null, null, false);
        }

        if (FDM_CLI_DEFAULT_END_LINE.equals(linaCliLine)) {
            return new DelimiterLineInfo(DelimiterLineType.FDM_CLI_DEFAULT, false, null, null, false);
        }

        // Stripping the prefix from "!!!SmartCliStart UUID=u1 Name=acl one" leaves "Start UUID=u1
        // Name=acl one" for parseUuidNameLine.
        if (linaCliLine.startsWith(RESERVED_SMART_CLI_PREFIX)) {
            return parseUuidNameLine(DelimiterLineType.SMART_CLI, linaCliLine.substring(RESERVED_SMART_CLI_PREFIX.length()));
        }

        if (linaCliLine.startsWith(RESERVED_FLEX_CLI_PREFIX)) {
            return parseUuidNameLine(DelimiterLineType.FLEX_CLI, linaCliLine.substring(RESERVED_FLEX_CLI_PREFIX.length()));
        }

        // Any other "!" line returns null here, including "!!!FdmCli" lines that are not one of
        // the four constants.
        return null;
    }

    private static DelimiterLineInfo parseUuidNameLine(final DelimiterLineType type, final String line) {
        DelimiterLineInfo lineInfo = null;
        boolean startLine = true;
        // Negation is read only from the leading text, whichever pattern matches. For example,
        // "NegateEnd UUID=u2 Name=x" gives negateLine true, startLine false, uuid "u2" and name
        // "x".
        boolean negateLine = line.startsWith(NEGATE);
        String uuid = null;
        String name = null;
        boolean found = false;

        // Check the start line format.
        //
        Matcher m = START_UUID_NAME_PATTERN.matcher(line);
        // The start pattern is tried first, and only a start match trims its name; an end match
        // keeps the name as captured, trailing spaces included.
        if (m.find()) {
            uuid = m.group(1);
            name = m.group(2).trim();
            found = true;
        }

        if (!found) {
            // No expected start line format, then check the end line format.
            //
            Matcher matcher = END_UUID_NAME_PATTERN.matcher(line);
            if (matcher.find()) {
                found = true;
                startLine = false;
                uuid = matcher.group(1);
                name = matcher.group(2);
            }
        }

        if (!found) {
            // A line with a Smart CLI or FlexConfig prefix that matches neither pattern is treated
            // as an error, not as a non-delimiter.
            throw new IllegalStateException("Invalid delimiter line: " + line);
        }

        lineInfo = new DelimiterLineInfo(type, startLine, uuid, name, negateLine);

        return lineInfo;
    }

    /**
     * Holds one parsed delimiter line. uuid and name are null for both FDM types, and negateLine
     * is false for both of them.
     */
    public static class DelimiterLineInfo {
        private DelimiterLineType type;
        private String uuid;
        private String name;

        private boolean startLine = false;
        private boolean negateLine = false;

        public DelimiterLineInfo(final DelimiterLineType type, final boolean startLine, String uuid, String name,
                final boolean negateLine) {
            this.type = type;
            this.startLine = startLine;
            this.negateLine = negateLine;
            this.uuid = uuid;
            this.name = name;
        }

        public DelimiterLineType getType() {
            return type;
        }

        public String getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public boolean isStartLine() {
            return startLine;
        }

        public boolean isNegateLine() {
            return negateLine;
        }
    }

    public enum DelimiterLineType {
        FDM_CLI_DEFAULT,
        FDM_CLI,
        SMART_CLI,
        FLEX_CLI
    }
}
