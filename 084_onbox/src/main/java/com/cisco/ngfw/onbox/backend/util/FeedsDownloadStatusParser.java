/*
 * Turns a Perl-style hash dump of feed download statuses (text of the form "$VAR1 = { ... };")
 * into a list of FeedDownloadStatus. parse joins the lines and hands the text to doParse, which
 * runs convertToJson and then parseJson. convertToJson applies four string rewrites in a fixed
 * order to reach a JSON array. Any RuntimeException from conversion or Gson is logged together
 * with the raw output and turned into an empty list; a null or empty input list throws instead.
 */
package com.cisco.ngfw.onbox.backend.util;

import static com.google.common.base.Preconditions.checkState;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.apache.commons.collections.CollectionUtils.isNotEmpty;
import static org.apache.commons.lang.StringUtils.removeEnd;
import static org.apache.commons.lang.StringUtils.substringBetween;
import static org.apache.commons.lang.StringUtils.substringsBetween;

import com.google.common.base.Joiner;
import com.google.gson.Gson;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FeedsDownloadStatusParser {
    private static final Logger LOGGER = LoggerFactory.getLogger(FeedsDownloadStatusParser.class);

    private static final Pattern ARROW_PATTERN = Pattern.compile("=>");

    private static final String CMD_ROOT_IDENTIFIER = "$VAR1 = ";
    private static final String SEMICOLON = ";";
    private static final String COLON = ":";
    private static final String OPENING_BRACE = "{";
    private static final String CLOSING_ELEMENT = "},";
    private static final String CLOSING_BRACE = "}";
    private static final String OPENING_BRACKET = "[";
    private static final String CLOSING_BRACKET = "]";

    private FeedsDownloadStatusParser() {
        // utility class
    }

    static List<FeedDownloadStatus> parse(List<String> lines) {
        // This check sits outside the try, so an IllegalStateException for null or empty input
        // reaches the caller rather than becoming an empty list.
        checkState(isNotEmpty(lines), "Cannot parse JSON from empty response list");

        // Lines are joined with no separator, so the later marker searches see one continuous
        // string.
        String perlResponse = Joiner.on("").join(lines);
        List<FeedDownloadStatus> result;

        try {
            result = doParse(perlResponse);
        } catch (RuntimeException e) {
            LOGGER.error("Parsing of the FeedDownloadStatus command output failed. Command output:{}{}",
                    System.lineSeparator(), perlResponse, e);
            result = emptyList();
        }

        return result;
    }

    private static List<FeedDownloadStatus> doParse(String perlResponse) {
        String json = convertToJson(perlResponse);
        return parseJson(json);
    }

    /**
     * Each step depends on the previous one. For example, {'a' => {'s' => 'X'},'b' => {'s' =>
     * 'Y'}} becomes {'a' : {...},'b' : {...}}, then {{...},{...}} once the keys are removed, then
     * [{...},{...}].
     */
    private static String convertToJson(String perlResponse) {
        String responseWithoutRoot = extractBodyFromRootElement(perlResponse);
        String responseWithColons = replaceArrowsWithColons(responseWithoutRoot);
        String responseIdsLess = removeFeedIds(responseWithColons);
        String result = replaceBracesWrapWithBrackets(responseIdsLess);

        return result;
    }

    private static String extractBodyFromRootElement(String perlResponse) {
        // Keeps only the text after the root marker, up to the first semicolon that follows it.
        return substringBetween(perlResponse, CMD_ROOT_IDENTIFIER, SEMICOLON);
    }

    private static String replaceArrowsWithColons(String perlResponse) {
        Matcher arrowMatcher = ARROW_PATTERN.matcher(perlResponse);

        return arrowMatcher.replaceAll(COLON);
    }

    private static String removeFeedIds(String cmdResultPrettified) {
        // The first key is whatever lies between the first and second opening brace. replace
        // removes every occurrence of that text, not only the first one.
        String firstIdToBeReplaced = substringBetween(cmdResultPrettified, OPENING_BRACE, OPENING_BRACE);
        String json = cmdResultPrettified.replace(firstIdToBeReplaced, "");
        // Each later key is the text between a "}," and the next "{".
        String[] idsToRemove = substringsBetween(cmdResultPrettified, CLOSING_ELEMENT, OPENING_BRACE);

        // substringsBetween returns null when no "}," is followed by "{", as with a single-feed
        // dump.
        boolean isNoOtherIdFound = idsToRemove == null;
        if (isNoOtherIdFound) {
            return json;
        }

        for (String id : idsToRemove) {
            json = json.replace(id, "");
        }

        return json;
    }

    private static String replaceBracesWrapWithBrackets(String json) {
        // Only the first brace is swapped for a bracket. removeEnd drops a "}" only if it is the
        // very last character, and a "]" is appended in either case.
        String body = StringUtils.replaceOnce(json, OPENING_BRACE, OPENING_BRACKET);
        body = removeEnd(body, CLOSING_BRACE);
        body = body + CLOSING_BRACKET;

        return body;
    }

    private static List<FeedDownloadStatus> parseJson(String json) {
        Gson gson = new Gson();

        // Gson's fromJson reads leniently, which lets single-quoted Perl strings through.
        return asList(gson.fromJson(json, FeedDownloadStatus[].class));
    }

}
