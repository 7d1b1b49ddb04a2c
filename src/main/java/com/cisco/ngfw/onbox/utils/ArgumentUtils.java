/*
 * Turns a command line into a map from option names to values, with no list of known options.
 */
package com.cisco.ngfw.onbox.utils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser of the command lines of the command-line programs.
 */
public final class ArgumentUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(ArgumentUtils.class);

    private ArgumentUtils() {
    }

    /**
     * Parses options of the form "-name value" (or "--name value"). An option followed by another
     * option or by nothing gets an empty value; a word that follows no option is ignored.
     *
     * @return the values by option name, without the dashes
     */
    public static Map<String, String> parseCommandArgs(String[] args) {
        Map<String, String> options = new HashMap<>();
        // A null array gives an empty map, never null.
        if (args == null) {
            return options;
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-") && arg.length() > 1) {
                // All leading dashes are stripped, so "-port" and "--port" both give "port".
                String name = arg.replaceFirst("^-+", "");
                String value = "";
                // For example, {"-a","1","--b","-c","x"} gives a=1, b="" because the next word is
                // an option, and c=x. A value that itself starts with "-", such as a negative
                // number, is read as an option.
                if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                    value = args[++i];
                }
                // If an option is repeated, its last value wins.
                options.put(name, value);
            } else {
                // A lone "-" also ends up here, because a name needs at least one character after
                // the dash.
                LOGGER.warn("Ignoring argument without option name: {}", arg);
            }
        }
        return options;
    }
}
