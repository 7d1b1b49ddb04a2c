/*
 * Extracts AnyConnect package names and their MD5 sums from verify command output into an
 * AnyConnectPackagesOutput.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AnyConnectPackagesParser extends ShowParser{
    private static Logger logger = Logger.getLogger(AnyConnectPackagesParser.class);
    /**
     * Matches lines like "verify /MD5 (disk0:/csm/pkg-1.pkg) = abc", giving name "pkg-1.pkg" and
     * sum "abc"; names may hold only letters, digits, hyphens and dots.
     */
    private static Pattern pattern = Pattern.compile("verify /MD5 \\(disk0:/csm/([A-Za-z0-9-.]+)\\) = ([^\\n]*)");
    public ParseOutput parseShowOutput(String showOutput) {
        AnyConnectPackagesOutput pkgOutput = new AnyConnectPackagesOutput();
        Matcher matcher = pattern.matcher(showOutput);
        // Group 1 holds the package name, group 2 its MD5 sum
        boolean found = false;
        while(matcher.find()) {
            found = true;
            pkgOutput.setPkgMap(matcher.group(1), matcher.group(2));
        }
        // With no matches the result holds an empty map, not null; the raw output is not stored on
        // the result.
        if(!found) {
            logger.error("No matches found in : " + showOutput);
        }
        return pkgOutput;
    }
}
