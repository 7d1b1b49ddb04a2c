/*
 * Builds and splits lists of CliLine, where a line's mode level is its indentation depth and level
 * 0 marks a global command. getDefaultClearAllCliLines turns the fixed reset sequence into
 * CliLines framed by the default start and end delimiter lines. chunkCliLines cuts a list into
 * command blocks through getNextCommandBlock and packs whole blocks into chunks, so a block is
 * never split across two chunks. Every block must begin with a level-0 line, otherwise
 * getNextCommandBlock throws IllegalStateException.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

import com.cisco.ngfw.onbox.cli.deltagen.common.CliLine;
import com.cisco.ngfw.onbox.utils.LinaCliDelimiterUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliGenUtils {

    private static Logger logger = LoggerFactory.getLogger(CliGenUtils.class);

    /**
     * Each leading space on a line stands for one mode level beneath the command above it;
     * getDefaultClearAllCliLines turns that indentation into the CliLine level.
     */
    public static final String[] CLEAR_ALL_CLI_LINES = {
            "clear configure all",
            "class-map inspection_default",
            " match default-inspection-traffic",
            "policy-map type inspect dns preset_dns_map",
            " parameters",
            "  message-length maximum client auto",
            "  message-length maximum 512",
            "policy-map global_policy",
            " class inspection_default",
            "  inspect dns preset_dns_map",
            "  inspect ftp",
            "  inspect h323 h225",
            "  inspect h323 ras",
            "  inspect rsh",
            "  inspect rtsp",
            "  inspect sqlnet",
            "  inspect skinny",
            "  inspect sunrpc",
            "  inspect xdmcp",
            "  inspect sip",
            "  inspect netbios",
            "  inspect tftp",
            "  inspect ip-options",
            "  inspect icmp",
            "  inspect icmp error",
            "service-policy global_policy global",
            "logging timestamp",
            "no strong-encryption-disable",
            "sysopt connection tcpmss 0",
            "no sysopt connection permit-vpn",
            "logging permit-hostdown"
    };

    public static List<CliLine> getDefaultClearAllCliLines() {
        // The capacity leaves room for the array plus the start and end delimiter lines.
        List<CliLine> lines = new ArrayList<>(CLEAR_ALL_CLI_LINES.length + 2);
        String startLine = LinaCliDelimiterUtils.getFdmCliDefaultStartLine();
        // The outer start line is not moded, i.e. indented.
        lines.add(new CliLine(0, startLine, CliLine.CommandType.DEFAULT_LINE));
        for (String line : CLEAR_ALL_CLI_LINES) {
            String trimLine = line.trim();
            // The level is the number of characters trim removed, all of them leading spaces here:
            // "  inspect ftp" has 13 characters, "inspect ftp" has 11, so the level is 2.
            int level = line.length() - trimLine.length();
            CliLine aLine = new CliLine(level, trimLine, CliLine.CommandType.DEFAULT_LINE);
            lines.add(aLine);
        }
        String endLine = LinaCliDelimiterUtils.getFdmCliDefaultEndLine();
        // The outer end line is not moded, i.e. indented.
        lines.add(new CliLine(0, endLine, CliLine.CommandType.DEFAULT_LINE));
        return lines;
    }

    /**
     * Walks the list one command block at a time and adds each block to the pending chunk while
     * the total stays within numLinesPerChunk; when a block does not fit, the pending chunk is
     * closed and the block starts a new one. With a limit of 5 and blocks of 2, 3 and 4 lines, the
     * result is chunks of 5 and 4 lines. An empty list gives no chunks. A limit of zero or less
     * makes every block oversized, so each block becomes its own chunk.
     */
    public static List<List<CliLine>> chunkCliLines(List<CliLine> cliLines, int numLinesPerChunk) {
        List<List<CliLine>> chunks = new ArrayList<>();
        int nextTopIndex = 0; // index for the top CLI line in the command block.
        // start with an empty chunk where as many command blocks as possible can be added.
        List<CliLine> nextChunk = new ArrayList<>();
        while (nextTopIndex < cliLines.size()) {
            List<CliLine> commandBlock = getNextCommandBlock(cliLines, nextTopIndex);
            if (commandBlock.size() > numLinesPerChunk) {
                logger.error("Starting at line index {}, the command block size {} is greater than the max-chunk-size {}, " +
                        "Continuing...", nextTopIndex, commandBlock.size(), numLinesPerChunk);
                // We may have already accumulated command blocks in nextChunk, add the chunk now
                if (nextChunk.size() > 0) {
                    chunks.add(nextChunk);
                    // start next chunk
                    nextChunk = new ArrayList<>();
                }
                // An oversized block is kept whole as a chunk of its own, and nextChunk is empty
                // at this point, so later blocks start a fresh chunk.
                chunks.add(commandBlock);
            } else if (nextChunk.isEmpty()) {
                nextChunk.addAll(commandBlock);
            } else if (nextChunk.size() + commandBlock.size() > numLinesPerChunk) {
                // Cannot accumulate this command block in nextChunk.
                // Add to the final list of chunks i.e., chunks.
                chunks.add(nextChunk);
                // start a new buffer with the command block that could not fit inside
                // the previous nextChunk.
                nextChunk = commandBlock;
            } else {
                nextChunk.addAll(commandBlock);
            }
            // A block's lines sit next to each other in the list, so skipping its size lands on
            // the next block's top line.
            nextTopIndex += commandBlock.size();
            // The last pending chunk is flushed here, because the while condition alone would
            // leave it unadded; every block has at least one line, so the index always advances.
            if (nextTopIndex >= cliLines.size()) {
                if (nextChunk.size() > 0) {
                    chunks.add(nextChunk);
                }
                break;
            }
        }
        return chunks;
    }

    /**
     * Takes the line at nextTopIndex as the block's top and collects the following lines while
     * their level is above 0, stopping at the next line of level 0 or less or at the end. A top
     * line with a level above 0 raises IllegalStateException, and an index outside the list fails
     * inside get.
     */
    public static List<CliLine> getNextCommandBlock(List<CliLine> cliLines, int nextTopIndex) {
        CliLine nextTopLine = cliLines.get(nextTopIndex);
        if (nextTopLine.getModeLevel() > 0) {
            logger.error("CliLine at index {} is not a global mode command: \"{}\"", nextTopIndex,
                    nextTopLine.getModedLine());
            throw new IllegalStateException("CliLine at index " + nextTopIndex +
                    " is not a global mode command: \"" + nextTopLine.getModedLine() + "\"");
        }
        List<CliLine> commandBlock = new ArrayList<>();
        commandBlock.add(nextTopLine);
        for (int nextIndex = nextTopIndex + 1; nextIndex < cliLines.size(); nextIndex++) {
            CliLine nextLine = cliLines.get(nextIndex);
            if (nextLine.getModeLevel() <= 0) {
                break;
            }
            commandBlock.add(nextLine);
        }
        return commandBlock;
    }


}
