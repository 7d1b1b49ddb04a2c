/*
 * Reads four labelled values from chassis detail output into a ShowChassisDetailOutput and keeps
 * the raw text on it as well.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ShowChassisDetailParser extends ShowParser {

    private static Logger logger = Logger.getLogger(ShowChassisDetailParser.class);
    /**
     * Rebuilt on every getDetail call, so they hold only the last lookup.
     */
    private Pattern pattern;
    private Matcher matcher;

    protected ParseOutput parseShowOutput(String showOutput) {
        ShowChassisDetailOutput showChassisDetailOutput= new ShowChassisDetailOutput();

        showChassisDetailOutput.setShowOutput(showOutput);

        showChassisDetailOutput.setChassisUrl(getDetail(showOutput, "Chassis URL"));
        showChassisDetailOutput.setChassisIp(getDetail(showOutput, "Chassis IP"));
        showChassisDetailOutput.setChassisSerialNumber(getDetail(showOutput, "Chassis Serial Number"));
        showChassisDetailOutput.setSecurityModule(getDetail(showOutput, "Security Module"));
        return showChassisDetailOutput;
    }

    /**
     * Builds the regex from the label, which must then be followed by whitespace, a colon and the
     * rest of the line; for "Security Module   : 1 " it returns "1" after trimming. The first
     * match wins, and a missing label or "Security Module: 1" with no space before the colon gives
     * "". The label goes into the regex unescaped, so it must hold no regex metacharacters.
     */
    private String getDetail(String showOutput, String expectedDetail) {
        pattern = Pattern.compile(expectedDetail + "\\s+:\\s*([^\\n]*)");
        matcher = pattern.matcher(showOutput);

        String expectedDetailOutput = "";

        if (matcher.find()) {
            String matchedString = matcher.group(1);
            if (matchedString != null) {
                expectedDetailOutput = matchedString.trim();
            }
            logger.info(expectedDetail + " is: " + expectedDetailOutput);
        }

        return expectedDetailOutput;
    }
}
