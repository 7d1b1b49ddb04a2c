/*
 * Pulls the value following "Cryptochecksum:" out of show output into a ShowChecksumOutput.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ShowChecksumParser extends ShowParser {

    private static Logger logger = Logger.getLogger(ShowChecksumParser.class);

    private static Pattern pattern = Pattern.compile("Cryptochecksum:\\s*([^\\n]*)");

    public ParseOutput parseShowOutput(String showOutput) {
        ShowChecksumOutput scOutput = new ShowChecksumOutput();

        Matcher matcher = pattern.matcher(showOutput);

        // Only the first occurrence is used, with leading spaces dropped by \s* and the rest of
        // the line kept untrimmed; with no match setChecksum is never called.
        if (matcher.find()) {
            logger.debug("TBR: Checksum Pattern Found and checksum is " + matcher.group(1));
            scOutput.setChecksum(matcher.group(1));
        }

        return scOutput;
    }
}
