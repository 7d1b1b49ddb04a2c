/*
 * Reads an intrusion rule map file line by line into a map from rule key to an
 * IntrusionRuleUuidInfo holding the rule's uuid and revUuid. Each line is split on "||":
 * four-field lines are keyed by sid alone and five-field lines by "gid:sid". Any other field
 * count, a non-integer id or an I/O error aborts the whole parse with ApplicationException
 * VAL.sruImportError.
 */
package com.cisco.ngfw.onbox.sru.parser;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.IntrusionRuleUuidInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Parser for intrusion rule map files.
 */
@Component
public class IPSMapFileParser {

    private static Logger logger = LoggerFactory.getLogger(IPSMapFileParser.class);

    /**
     * Parse the given map file
     *
     * @param filePath location of the map file
     * @return rule UUID info keyed by "sid" or "gid:sid"
     */
    public Map<String, IntrusionRuleUuidInfo> parseFile(URI filePath) {
        // Pre-sized with 120000 capacity at a 0.90 load factor; a later line with the same key
        // overwrites the earlier entry.
        Map<String, IntrusionRuleUuidInfo> mapFileEntries = new HashMap<>(120000, 0.90f);
        File file = new File(filePath);
        try (BufferedReader br = new BufferedReader(new FileReader(file));) {
            String line;
            while (null != (line = br.readLine())) {
                logger.trace("Parsing - " + line);
                // split drops trailing empty strings, so a blank line or one ending in an empty
                // field yields fewer fields and is rejected.
                String[] opts = line.split("\\|\\|");
                IntrusionRuleUuidInfo uuidInfo = new IntrusionRuleUuidInfo();
                // Four fields are sid, an ignored field, uuid and revUuid; "1000||x||u1||r1"
                // becomes key "1000".
                if (4 == opts.length) {
                    Integer sid = parseInteger(opts[0]);
                    uuidInfo.setUuid(opts[2].trim());
                    uuidInfo.setRevUuid(opts[3].trim());
                    StringBuilder sb = new StringBuilder();
                    sb.append(sid);
                    mapFileEntries.put(sb.toString(), uuidInfo);
                } else if (5 == opts.length) {
                    Integer sid = parseInteger(opts[0]);
                    Integer gid = parseInteger(opts[1]);
                    uuidInfo.setUuid(opts[3].trim());
                    uuidInfo.setRevUuid(opts[4].trim());
                    StringBuilder sb = new StringBuilder();
                    sb.append(gid).append(':').append(sid);
                    mapFileEntries.put(sb.toString(), uuidInfo);
                } else {
                    logger.error("Invalid no of opts in - " + line);
                    throw new ApplicationException("VAL.sruImportError", new String[]{});
                }
            }
        } catch (IOException ioe) {
            logger.error("Unable to parse map file " + filePath.toString());
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
        return mapFileEntries;
    }

    /**
     * Trims first; a non-numeric value or one outside int range raises NumberFormatException,
     * rethrown as ApplicationException.
     */
    private Integer parseInteger(String str) {
        Integer sid = null;
        try {
            sid = Integer.valueOf(str.trim());
        } catch (NumberFormatException nfe) {
            logger.error("Expected integer during rules parsing, received: " + str);
            throw new ApplicationException("VAL.sruImportError", new String[]{});
        }
        return sid;
    }

}
