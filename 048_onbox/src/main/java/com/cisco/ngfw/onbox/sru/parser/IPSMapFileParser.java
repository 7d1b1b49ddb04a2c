/*
 * Parses a map file into a HashMap from a rule key to an IntrusionRuleUuidInfo holding the last
 * two fields of each line as uuid and revUuid. Each line is split on the literal "||": four fields
 * give the key "sid:revision", and five give "gid:sid:revision", where the first field is sid and
 * the second is gid. Any other field count, including a blank line (which splits into one field),
 * stops the parse with ApplicationException "VAL.sruImportError". So do a non-integer number field
 * and a read error, so no partial map is ever returned.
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

@Component
public class IPSMapFileParser {
    private static Logger logger = LoggerFactory.getLogger(IPSMapFileParser.class);

    public Map<String, IntrusionRuleUuidInfo> parseFile(URI filePath) {
        String line;
        Map<String, IntrusionRuleUuidInfo> mapFileEntries = new HashMap<String, IntrusionRuleUuidInfo>();
        File file = new File(filePath);
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            while (null != (line = br.readLine())) {
                logger.trace("Parsing - " + line);

                // 1||NNNN||6aec4c0b-f9b7-43f3-83df-4d26c9bf33d7||970e4410-52d2-0301-6e45-27ce711fc047
                // 1||177||0||6aec4c0b-f9b7-43f3-83df-4d26c9bf33d7||970e4410-52d2-0301-6e45-27ce711fc047
                String[] opts = line.split("\\|\\|");
                IntrusionRuleUuidInfo uuidInfo = new IntrusionRuleUuidInfo();

                if (4 == opts.length) {
                    Integer sid = parseInteger(opts[0]);
                    Integer revision = parseInteger(opts[1]);
                    uuidInfo.setUuid(opts[2].trim());
                    uuidInfo.setRevUuid(opts[3].trim());
                    // For "1||5||u||r" the key is "1:5"; when a key repeats, HashMap.put replaces
                    // the entry stored for it earlier.
                    mapFileEntries.put(sid + ":" + revision, uuidInfo);
                } else if (5 == opts.length) {
                    Integer sid = parseInteger(opts[0]);
                    Integer gid = parseInteger(opts[1]);
                    Integer revision = parseInteger(opts[2]);
                    uuidInfo.setUuid(opts[3].trim());
                    uuidInfo.setRevUuid(opts[4].trim());
                    // The key order differs from the field order: "1||177||0||u||r" yields the key
                    // "177:1:0".
                    mapFileEntries.put(gid + ":" + sid + ":" + revision, uuidInfo);
                } else {
                    logger.error("Invalid no of opts in - " + line);
                    throw new ApplicationException("VAL.sruImportError");
                }
            }
        } catch (IOException ioe) {
            logger.error("Unable to parse map file " + filePath.toString());
            throw new ApplicationException("VAL.sruImportError");
        }
        return mapFileEntries;
    }

    /**
     * Trims before converting, so " 12 " gives 12; anything else, including an empty field, is
     * logged and rethrown as the same import error.
     */
    private Integer parseInteger(String str) {
        try {
            return Integer.valueOf(str.trim());
        } catch (NumberFormatException nfe) {
            logger.error("Expected integer during rules parsing, received: " + str);
            throw new ApplicationException("VAL.sruImportError");
        }

    }
}
