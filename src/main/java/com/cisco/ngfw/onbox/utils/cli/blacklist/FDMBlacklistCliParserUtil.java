/*
 * Groups FlexConfig lines into command blocks and collects each block whose normalized first line
 * starts with a prefix from the blacklist resource. The prefixes are read once into BLACKLIST when
 * the class loads. parse walks the lines, hands each block to addIfBlocked when the next
 * unindented line arrives, and throws one exception naming all blocked blocks. normalize serves
 * both sides, so a line and a prefix are compared only after trimming, collapsing white space and
 * lower casing.
 */
package com.cisco.ngfw.onbox.utils.cli.blacklist;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds blocked commands in rendered FlexConfig lines. A line that does not start with white space
 * opens a command block, and the indented lines after it belong to that block. A block is blocked
 * when its command starts with one of the command prefixes listed in the classpath resource
 * {@value #BLACKLIST_RESOURCE} (one prefix a line, '#' starts a comment); words are compared
 * ignoring case and extra spaces.
 */
public final class FDMBlacklistCliParserUtil {

    static final String BLACKLIST_RESOURCE = "fdm-blacklist-cli.txt";

    private static final Logger logger = LoggerFactory.getLogger(FDMBlacklistCliParserUtil.class);

    /**
     * Loaded once at class load. It is empty when the resource is missing, and parse then never
     * throws.
     */
    private static final List<String> BLACKLIST = loadBlacklist();

    private FDMBlacklistCliParserUtil() {
    }

    public static void parse(List<String> lines) throws FDMBlacklistCliException {
        List<FDMBlacklistCli> found = new ArrayList<>();
        List<String> block = null;
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            // An indented line with no open block (only possible as the first non-blank line)
            // still opens a block, so block is never null at the add below.
            if (!Character.isWhitespace(line.charAt(0)) || block == null) {
                addIfBlocked(block, found);
                block = new ArrayList<>();
            }
            block.add(line);
        }
        // Closes the last block, which no following unindented line closed.
        addIfBlocked(block, found);
        if (!found.isEmpty()) {
            throw new FDMBlacklistCliException(found);
        }
    }

    private static void addIfBlocked(List<String> block, List<FDMBlacklistCli> found) {
        if (block == null) {
            return;
        }
        String command = normalize(block.get(0));
        for (String prefix : BLACKLIST) {
            // The match is by whole words: prefix "no ip" matches "no ip" and "no ip address" but
            // not "no ipv6".
            if (command.equals(prefix) || command.startsWith(prefix + " ")) {
                found.add(new FDMBlacklistCli(String.join("\n", block)));
                return;
            }
        }
    }

    private static String normalize(String line) {
        return line.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static List<String> loadBlacklist() {
        List<String> prefixes = new ArrayList<>();
        try (InputStream in = FDMBlacklistCliParserUtil.class.getClassLoader().getResourceAsStream(BLACKLIST_RESOURCE)) {
            if (in == null) {
                logger.warn("No {} on the classpath; no FlexConfig command is blocked", BLACKLIST_RESOURCE);
                return Collections.emptyList();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                // Drops everything from '#' on, so "logging host # note" yields "logging host" and
                // a line holding only a comment is skipped.
                String prefix = normalize(line.replaceFirst("#.*", ""));
                if (!prefix.isEmpty()) {
                    prefixes.add(prefix);
                }
            }
        } catch (IOException e) {
            logger.error("Failed to read " + BLACKLIST_RESOURCE, e);
        }
        return prefixes;
    }
}
