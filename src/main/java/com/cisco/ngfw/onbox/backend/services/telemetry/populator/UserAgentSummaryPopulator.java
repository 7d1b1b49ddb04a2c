package com.cisco.ngfw.onbox.backend.services.telemetry.populator;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.external.sse.SseMessage;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;
import javax.validation.constraints.NotNull;

import org.hibernate.validator.HibernateValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Summarizes the last 24 hours of API calls from the access logs, grouped by user agent and then
 * by URL.
 */
@Component
public class UserAgentSummaryPopulator implements TelemetryPopulator {

    private Logger logger = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Both times are set again at the start of each scan, so the 24-hour window moves with each
     * call to populateObject.
     */
    private long currentTime = new Date().getTime();
    private long startTime = currentTime - TimeUnit.HOURS.toMillis(24);


    // regex pattern to parse the log lines using named groups
    // dateTime, userAgent, API url, status code
    final Pattern ACCESS_LOG_REGEX = Pattern.compile("^(?<logStringGroup>(?<dateTimeGroup>(\\d{4}-[01]\\d-[0-3]\\dT[0-2]\\d:[0-5]\\d:[0-5]\\d\\.\\d+([+-][0-2]\\d:[0-5]\\d|Z))).*\\[(?<userAgentGroup>(-|[A-Z][a-z].*?))\\].*\"\\w* \\/api\\/fdm\\/(?<apiUrlGroup>(.+?(?=[?|\\s|\\t]))).*\" (?<requestCodeGroup>\\d{3}).*)");

    /**
     * Only lines with one of these status codes are counted; any other code is skipped.
     */
    final ArrayList<String> responseCodeWhitelist = new ArrayList<String>(Arrays.asList("200", "204", "422", "403", "400", "500"));

    // location of the tomcat access logs, set in the constructor
    public static String telemetryTempDir;
    private static Validator validator;

    /**
     * The validator is static and built once, on the first construction; later instances reuse it.
     */
    public UserAgentSummaryPopulator() {
        telemetryTempDir = "/ngfw/var/log/cisco";
        if (validator == null) {
            ValidatorFactory validatorFactory = Validation.byProvider(HibernateValidator.class)
                    .configure()
                    .buildValidatorFactory();

            validator = validatorFactory.getValidator();
        }

    }

    /**
     * Builds SseMessage object and populates the object.
     *
     * @param messageBuilder The Internal Telemetry SSE Message builder base.
     */
    @Override
    public void populateObject(SseMessage.Builder messageBuilder) {
        Map<String, UserAgentSummary> populatedMap = fileScanner();
        List<UserAgentSummary> list = new ArrayList<>(populatedMap.values());

        messageBuilder.append("userAgentStats", list);
    }

    /**
     * HACK - Function to validate string outside of an entity model
     */
    private static class SafeString {
        @NotNull(message = "VAL.nullValue")
        @javax.validation.constraints.Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
        @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
        private String requestUri;

        public SafeString(String requestUri) {
            this.requestUri = requestUri;
        }

    }


    /**
     * Writes a summary as a user agent, an array of url/count objects, and the total count for
     * that agent.
     */
    private static class UserAgentSummarySerializer extends StdSerializer<UserAgentSummary> {

        public UserAgentSummarySerializer() {
            this(null);
        }

        public UserAgentSummarySerializer(Class<UserAgentSummary> t) {
            super(t);
        }

        @Override
        public void serialize(
                UserAgentSummary value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {

            jgen.writeStartObject();

            jgen.writeStringField("userAgent", value.userAgent);

            jgen.writeArrayFieldStart("urlFrequencyMap");
            for (String url : value.urlFrequencyMap.keySet()) {
                jgen.writeStartObject();
                jgen.writeStringField("url", url);
                jgen.writeNumberField("count", value.urlFrequencyMap.get(url));
                jgen.writeEndObject();
            }
            jgen.writeEndArray();

            jgen.writeNumberField("userAgentFrequency", value.userAgentFrequency);

            jgen.writeEndObject();
        }
    }

    // Custom object class for storing the UserAgent grouped API frequency information
    @JsonSerialize(using = UserAgentSummarySerializer.class)
    private static class UserAgentSummary {
        private String userAgent;
        private Map<String, Integer> urlFrequencyMap;
        private int userAgentFrequency;

        /**
         * The apiUrl argument is not stored; the first URL is counted through
         * incrementAPIFrequency.
         */
        public UserAgentSummary(String ua, String apiUrl) {
            userAgent = ua;
            urlFrequencyMap = new HashMap<String, Integer>();
            userAgentFrequency = 0;
        }

        /**
         * Each call adds one to both the URL count and the total, for example two calls for "a"
         * and one for "b" give {a:2, b:1} and a total of 3.
         */
        public void incrementAPIFrequency(String url) {
            if (urlFrequencyMap.containsKey(url)) {
                this.userAgentFrequency++;
                urlFrequencyMap.put(url, urlFrequencyMap.get(url) + 1);
            } else {
                this.userAgentFrequency++;
                urlFrequencyMap.put(url, 1);
            }
        }
    }

    /**
     * Retrieves the array of tomcat localhost txt log files from the log directory
     *
     * @return {@link File}
     */
    @VisibleForTesting
    File[] retrieveAccessLogFiles() {
        File directory = new File(telemetryTempDir);
        if (directory.isDirectory()) {

            // Only files named localhost_access_log*.txt are read; listFiles returns null on an
            // I/O error.
            File[] files = directory.listFiles((dir, name) -> (name.startsWith("localhost_access_log") && name.endsWith(".txt")));

            if (files != null) {
                // ensure they are sorted by name in reversed order, so the most recent logs are first
                Arrays.sort(files, Collections.reverseOrder());
            }

            return files;
        } else {
            // The caller treats a null return as having no files and returns an empty map.
            logger.error("Directory not found, check filepath. If testing, please ignore: " + directory.getName());
            return null;
        }
    }

    /**
     * The start of the window is inclusive.
     */
    private boolean inTimeWindow(Date date) {
        if (date.getTime() >= startTime) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isValidRequestCode(String requestCode) {
        if (!responseCodeWhitelist.contains(requestCode)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the files from newest to oldest and counts every matching, valid, in-window line per
     * user agent and URL.
     */
    private Map<String, UserAgentSummary> fileScanner() {
        File[] files = retrieveAccessLogFiles();
        Scanner input;
        String line, apiUrl = null, userAgent = null;
        currentTime = new Date().getTime();
        startTime = currentTime - TimeUnit.HOURS.toMillis(24);
        boolean isinTimeWindow = true;
        // The "X" pattern accepts both "Z" and offsets like +05:30; lines whose fraction is not
        // three digits can still parse, but milliseconds are read leniently.
        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        simple.setTimeZone(TimeZone.getTimeZone("UTC"));

        Map<String, UserAgentSummary> userAgentSummaryMap = new HashMap<String, UserAgentSummary>();

        if (files != null) {
            for (File file : files) {
                try {
                    // Empty files are skipped and do not trigger the early stop below.
                    if (file.length() != 0) {
                        input = new Scanner(file);
                        try {
                            while (input.hasNextLine()) {
                                line = input.nextLine();

                                Matcher matcher = ACCESS_LOG_REGEX.matcher(line);
                                if (matcher.find()) {
                                    // sanitize the UserAgent and API URL groups using the validator
                                    // invalid strings should continue, not stopping the cycle of UA and API grouping
                                    userAgent = matcher.group("userAgentGroup").replace(";", "/");
                                    apiUrl = matcher.group("apiUrlGroup");

                                    Set<ConstraintViolation<SafeString>> apiUrlViolations =
                                            validator.validate(new SafeString(apiUrl));
                                    // A line that fails validation is skipped and does not update
                                    // isinTimeWindow.
                                    if (!apiUrlViolations.isEmpty()) {
                                        continue;
                                    }
                                    Set<ConstraintViolation<SafeString>> userAgentViolations =
                                            validator.validate(new SafeString(userAgent));
                                    if (!userAgentViolations.isEmpty()) {
                                        continue;
                                    }


                                    // check if date/timestamp is within cutoff time
                                    Date testDate = null;
                                    try {
                                        testDate = simple.parse(matcher.group("dateTimeGroup"));
                                    } catch (ParseException p) {
                                        //if date cannot be parsed, skip adding to UA map and use next line
                                        continue;
                                    }

                                    isinTimeWindow = inTimeWindow(testDate);

                                    String requestCode = matcher.group("requestCodeGroup");

                                    if (isinTimeWindow && isValidRequestCode(requestCode)) {
                                        // extract user agent and api url and add to user agent summary object inside the time and request code filters

                                        // reuse the existing summary for this user agent or start a new one
                                        UserAgentSummary currentSummary = userAgentSummaryMap.getOrDefault(userAgent, new UserAgentSummary(userAgent, apiUrl));

                                        currentSummary.incrementAPIFrequency(apiUrl);
                                        userAgentSummaryMap.put(userAgent, currentSummary);
                                    }
                                }
                            }

                        } finally {
                            input.close();
                        }

                        // isinTimeWindow reflects the last parsed line of this file (true if none
                        // was parsed); if that line is old, older files are assumed to be old too
                        // and scanning stops.
                        if (!isinTimeWindow) {
                            // if the last line of this file is outside the time window, earlier files are too
                            // files are iterated by most recent, so done here...
                            return userAgentSummaryMap;
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        }

        return userAgentSummaryMap;
    }
}
