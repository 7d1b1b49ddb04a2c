/*
 * Splits CLI command strings by plain string operations into three parts: the text before a pipe,
 * the first word of that text, and the words after a failover exec prefix.
 */
package com.cisco.ngfw.utils;

import org.apache.commons.lang3.StringUtils;

public class CommandUtils {

    private static final String PIPE = "|";
    // "failover exec" and the node name come before the command run on that node.
    private static final int FAILOVER_EXEC_PREFIX_WORDS = 3;

    private CommandUtils() {
    }

    /**
     * Returns the command without its output filters: the part before the first pipe, trimmed.
     */
    public static String getCommandBeforePipe(String command) {
        if (command == null) {
            return null;
        }
        return StringUtils.substringBefore(command, PIPE).trim();
    }

    /**
     * Returns the CLI command itself (its first word, e.g. "show"), under which the supported
     * commands and their timeouts are grouped.
     */
    public static String getOrigCliCommand(String command) {
        String[] words = StringUtils.split(getCommandBeforePipe(command));
        // Example: "show run | include x" gives "show", and null, empty or blank input gives "".
        return words == null || words.length == 0 ? "" : words[0];
    }

    /**
     * Returns the command that "failover exec <node> <command>" runs on the node.
     */
    public static String getFailoverExecCommand(String command) {
        String[] words = StringUtils.split(command);
        // Example: "failover exec mate show version" gives "show version"; with three words or
        // fewer the result is empty.
        return StringUtils.join(words, " ", FAILOVER_EXEC_PREFIX_WORDS, words.length);
    }
}
