/*
 * Extracts {{...}} placeholders from CLI lines with one shared regex, either for a single line or
 * across a list of lines in order.
 */
package com.cisco.ngfw.onbox.backend.cli.flexconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserUtil {
    /**
     * Matches two opening braces, one or more characters that are not braces, then two closing
     * braces. In "ip {{addr}} {{#list}}" it finds {{addr}} and {{#list}}, while {{}} and nested
     * braces do not match.
     */
    public static final Pattern CLI_VARIABLE_PATTERN = Pattern.compile("\\{\\{[^}{]+}}");

    public static Matcher getMatcher(String cliLine) {
        return CLI_VARIABLE_PATTERN.matcher(cliLine);
    }

    public static List<String> getGroups(String cliLine, boolean excludeBraces) {
        List<String> groups = new ArrayList<>();

        // A null line yields an empty list.
        if (null != cliLine) {
            Matcher m = getMatcher(cliLine);

            while (m.find()) {
                String group = m.group();
                // Stripping two characters from each end turns {{addr}} into addr; section markers
                // keep their prefix, so {{#list}} becomes #list.
                groups.add((excludeBraces ? group.substring(2, group.length() - 2) : group));
            }
        }
        return groups;
    }

    public static List<String> getGroups(String cliLine) {
        return getGroups(cliLine, false);
    }

    /**
     * check if given matched group is {{#XXX}} or {{^XXXX}}
     */
    public static boolean isSectionBegin(String matchedGroup) {
        return (matchedGroup != null && (matchedGroup.startsWith("{{#") || matchedGroup.startsWith("{{^")));
    }

    /**
     * check if given matched group is {{/XXXX}}
     */
    public static boolean isSectionEnd(String matchedGroup) {
        return (matchedGroup != null && matchedGroup.startsWith("{{/"));
    }

    /**
     * Concatenates each line's matches in line order and keeps duplicates; a null list yields an
     * empty one.
     */
    public static List<String> getAllGroups(List<String> cliLines, boolean excludeBraces) {
        List<String> groups = new ArrayList<>();
        if (cliLines != null) {
            for (String cliLine : cliLines) {
                groups.addAll(getGroups(cliLine, excludeBraces));
            }
        }

        return groups;
    }

    public static List<String> getAllGroups(List<String> cliLines) {
        return getAllGroups(cliLines, false);
    }
}
