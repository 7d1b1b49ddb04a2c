/*
 * Parses a brace-structured text configuration into a Jackson ObjectNode tree whose values are all
 * strings. Each line is blank, a comment, a key-value pair, a lone key naming a block, an opening
 * brace, or a line that closes the current block. readConfFile splits the text into lines and
 * passes one shared iterator to recursiveRead, which recurses for each nested block. Once the root
 * returns, only blank lines may remain.
 */
package com.cisco.ngfw.onbox.utils;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SFConfFileReader {
    private static Logger logger = LoggerFactory.getLogger(SFConfFileReader.class);

    public ObjectNode readConfFile(final String fileContents) throws IOException {
        // Splits on both LF and CRLF line endings.
        ArrayList<String> lines = new ArrayList<>(Arrays.asList(fileContents.split("\\r?\\n")));
        Iterator<String> lineIterator = lines.iterator();
        final JsonNodeFactory jsonNodeFactory = JsonNodeFactory.instance;
        // The root read ends at end of input or at a top-level closing brace. In the latter case,
        // the loop below rejects any non-blank line left after it.
        ObjectNode tree = recursiveRead(jsonNodeFactory, lineIterator, true);
        // Only whitespace may follow the parsed content
        while(lineIterator.hasNext()) {
            String line = lineIterator.next(); // should be just whitespace now
            if(!line.matches("\\s*")) throw new IOException("Found extra data at end of file, failed parsing: "
                                                                    + line);
        }
        return tree;
    }

    /**
     * Nested calls consume lines from the same iterator, so each returns with the iterator placed
     * just after its closing line. Only the root may run out of lines without a closing brace.
     */
    private ObjectNode recursiveRead(JsonNodeFactory nodeFactory, Iterator<String> lines, boolean rootNode) throws
            IOException {
        ObjectNode thisObject = new ObjectNode(nodeFactory);
        String lastKey = null;
        while(lines.hasNext()) {
            String line = lines.next();
            logger.debug("Starting new line " + line);
            if(line.matches("\\s*")) { // Blank line
                continue; // skip
            }
            // Any line containing '#' is skipped whole, so "port 80 # web" stores nothing.
            if(line.matches("^(.*)\\#.*$")) { // Comment
                logger.debug("Found a comment");
                continue; // skip
            }
            // Any line containing '}' ends the block, and this is tested before the key-value
            // patterns. A value containing '}' therefore closes the block and the value is lost.
            if(line.matches("^.*\\};?.*")) { // Close the section we are in
                logger.debug("Closing bracket");
                return thisObject;
            }
            // The brace must be alone on its line to open a child block.
            if(line.matches("^\\s*\\{\\s*$")) { // Open bracket
                logger.debug("Calling ourselves recursively");
                final ObjectNode child = recursiveRead(nodeFactory, lines, false);
                // The child block is read before the key is checked, so a brace without a lone key
                // before it fails only after its whole block has been consumed.
                if(lastKey == null || lastKey.length() <= 0) throw new IOException("Unable to find key for child " +
                                                                                           "object");
                thisObject.set(lastKey, child);
                // The key is cleared, so the next brace needs a new lone key before it.
                lastKey = null;
                continue;
            }
            // This is a simple key value pair
            if(line.matches("^\\s*([^\\s;]+)\\s+([^;]+)\\s*;?\\s*$")) { // We know it doesn't span lines
                logger.debug("Parsing a key value pair");
                String[] parts = line.trim().split("\\s+", 2);
                if(parts.length == 2) {
                    if(parts[1].endsWith(";")) parts[1] = parts[1].substring(0, parts[1].length() - 1);
                    thisObject.put(parts[0], parts[1]);
                } else {
                    throw new IOException("Unable to parse an expected key value pair");
                }
                continue;
            }
            // Catches values that contain ';' and end with ';'. "list a;b;" gives the value "a;b".
            if(line.matches("^\\s*([^\\s;]+)\\s+(.+);\\s*$")) { // We know it doesn't span lines
                logger.debug("Parsing a different key value pair");
                String[] parts = line.trim().split("\\s+", 2);
                if(parts.length == 2) {
                    if(parts[1].endsWith(";")) parts[1] = parts[1].substring(0, parts[1].length() - 1);
                    thisObject.put(parts[0], parts[1]);
                } else {
                    throw new IOException("Unable to parse a different expected key value pair2");
                }
                continue;
            }
            // A lone key: store it, expecting the opening bracket on the next line
            if(line.matches("^\\s*([^\\s;]+)\\s*;?\\s*$")) {
                // The key keeps any trailing ';', so "section;" is stored as "section;". A later
                // lone key replaces an unused earlier one.
                lastKey = line.trim();
                logger.debug("We found a lone key, expecting open bracket next");
            } else {
                throw new IOException("Unable to parse line: " + line);
            }
        }
        if(rootNode) return thisObject;
        // Reached when a nested block runs out of lines before its closing brace.
        throw new IOException("Corrupt conf file, missing closing bracket");
    }
}
