package com.cisco.ngfw.onbox.backend.util;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser of the command execution response output which contains status of the security intelligence feeds download.
 */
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
    }

    static List<FeedDownloadStatus> parse(List<String> lines) {
        // Throws IllegalStateException for null or empty input. Only later parse errors are caught
        // and turned into an empty list.
        Preconditions.checkState(CollectionUtils.isNotEmpty(lines), "Cannot parse JSON from empty response list");
        // Lines are joined with no separator, so tokens split across lines join directly and line
        // breaks never reach the transforms.
        String perlResponse = Joiner.on("").join(lines);
        List<FeedDownloadStatus> result;

        try {
            result = doParse(perlResponse);
        } catch (RuntimeException e) {
            LOGGER.error("Parsing of the FeedDownloadStatus command output failed. " +
                    "Command output:{}{}", System.lineSeparator(), perlResponse, e);
            result = Collections.emptyList();
        }

        return result;
    }

    private static List<FeedDownloadStatus> doParse(String perlResponse) {
        String json = convertToJson(perlResponse);
        return parseJson(json);
    }

    /**
     * Transforms the command output and converts it to the JSON format.
     *
     * Perlese response does not have valid JSON format, that does not allow to parse it with GSON.
     * Parser considers only a specific structure of the input data:
     *
     * $VAR1 = {
     *     'feed_id' => {
     *         "uuid" => "feed_id",
     *         "downloading" => false,
     *         "verified" => true,
     *         "download_time" => 123
     *     }
     * };
     *
     * The set of transformations is applied to the response output:
     * 1. Strings [$VAR1 = ...;] are removed
     * 2. Arrows (=>) are replaced with colons (:)
     * 3. Feed IDs are removed
     * 4. Outer braces are replaced with brackets to make the result look like normal JSON array
     *
     * @return resulting string
     */
    private static String convertToJson(String perlResponse) {
        String responseWithoutRoot = extractBodyFromRootElement(perlResponse);
        String responseWithColons = replaceArrowsWithColons(responseWithoutRoot);
        String responseIdsLess = removeFeedIds(responseWithColons);
        String result = replaceBracesWrapWithBrackets(responseIdsLess);

        return result;
    }

    /**
     * Extracts the body from the root element.
     * @param perlResponse original command output
     * @return {
     * feed_id => {
     * uuid => "feed_id",
     * downloading => false,
     * verified => true,
     * download_time => 123
     * }
     * }
     */
    private static String extractBodyFromRootElement(String perlResponse) {
        // Takes text up to the first semicolon, so a semicolon inside any value would cut off the
        // body.
        return StringUtils.substringBetween(perlResponse, CMD_ROOT_IDENTIFIER, SEMICOLON);
    }

    /**
     * Replaces arrows with colons.
     * @param perlResponse result of the {@link #extractBodyFromRootElement(String)}
     * @return {
     * feed_id: {
     * uuid: "feed_id",
     * downloading: false,
     * verified: true,
     * download_time: 123
     * }
     * }
     */
    private static String replaceArrowsWithColons(String perlResponse) {
        Matcher arrowMatcher = ARROW_PATTERN.matcher(perlResponse);

        // Every "=>" is replaced, including any that appear inside quoted values.
        return arrowMatcher.replaceAll(COLON);
    }

    /**
     * Removes all feed IDs like '123.123.123.123': { from the body.
     * @param cmdResultPrettified result of the {@link #replaceArrowsWithColons(String)}
     * @return {
     * {
     * uuid: "feed_id",
     * downloading: false,
     * verified: true,
     * download_time: 123
     * }
     * }
     */
    private static String removeFeedIds(String cmdResultPrettified) {
        // The first ID sits between the outer "{" and the first feed's "{". For
        // "{'a':{...},'b':{...}}" this gives "'a':".
        String firstIdToBeReplaced = StringUtils.substringBetween(cmdResultPrettified, OPENING_BRACE, OPENING_BRACE);
        // String.replace removes every occurrence of that text, not just the first.
        String json = cmdResultPrettified.replace(firstIdToBeReplaced, StringUtils.EMPTY);

        // Every later ID sits between a "}," closing the previous feed and the next "{". This
        // relies on feed values holding no nested braces.
        String[] idsToRemove = StringUtils.substringsBetween(cmdResultPrettified, CLOSING_ELEMENT, OPENING_BRACE);
        boolean isNoOtherIdFound = (idsToRemove == null);
        if (isNoOtherIdFound) {
            return json;
        }

        for (String id : idsToRemove) {
            json = json.replace(id, StringUtils.EMPTY);
        }

        return json;
    }

    /**
     * Replaces leading and trailing braces with brackets for the body.
     * @param json output of the {@link #removeFeedIds(String)}
     * @return [
     * {
     * uuid: "feed_id",
     * downloading: false,
     * verified: true,
     * download_time: 123
     * }
     * ]
     */
    private static String replaceBracesWrapWithBrackets(String json) {
        // Only the first "{" (the outer wrapper) becomes "["; removeEnd only strips a brace that
        // is the very last character, so trailing whitespace would keep it.
        String body = StringUtils.replaceOnce(json, OPENING_BRACE, OPENING_BRACKET);
        body = StringUtils.removeEnd(body, CLOSING_BRACE);
        body = body + CLOSING_BRACKET;

        return body;
    }

    private static List<FeedDownloadStatus> parseJson(String json) {
        Gson gson = new Gson();
        // Fields are mapped by Gson onto FeedDownloadStatus; an empty array body gives an empty
        // list.
        return Arrays.asList(gson.fromJson(json, FeedDownloadStatus[].class));
    }
}
