/*
 * Serves canned HTTP responses to an OkHttp client in place of network calls. The constructor
 * scans the classpath for JSON preset files, reads each one as a PresetMatcher and keys a map with
 * it. intercept builds a matcher from the outgoing request, looks it up in that map, then reads
 * the matched file again as a PresetRepresentation to build the response. chain.proceed is never
 * called, so a request with no matching preset gets a bodiless 404. Lookup depends on
 * PresetMatcher's one-sided equals and its method-and-path hashCode.
 */
package com.cisco.ngfw.onbox.retrofit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class PresetResponseInterceptor implements Interceptor {

    /**
     * Loads every file ending in -preset.json under the mocks package, at any depth and from any
     * classpath root.
     */
    private static final String PRESET_RESOURCES_PATTERN = "classpath*:com/cisco/ngfw/onbox/ext/mocks/**/*-preset.json";
    private static final Logger LOGGER = Logger.getLogger(PresetResponseInterceptor.class);

    /**
     * The value is the preset file itself, which intercept parses again on each match.
     */
    private final Map<PresetMatcher, Resource> matchingResources = new HashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();

    public PresetResponseInterceptor() throws IOException {
        PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
        Resource[] resources = resourcePatternResolver.getResources(PRESET_RESOURCES_PATTERN);

        LOGGER.info("Found " + resources.length + " preset resources.");

        for (Resource resource : resources) {
            LOGGER.info("Preparing a matcher for " + resource.getFilename());
            // Only the request fields are read here, because ignoreUnknown skips the response
            // fields; method and path must be present since equals and hashCode use them without
            // null checks.
            final PresetMatcher matcher = mapper.readValue(resource.getInputStream(), PresetMatcher.class);
            Objects.requireNonNull(matcher.requestMethod);
            Objects.requireNonNull(matcher.requestPath);
            LOGGER.info("Matcher representation(" + resource.getFilename() + "): " + matcher);

            // Duplicates are found with the loose preset-to-preset equals, e.g. same method and
            // path with queries "a=1" and "a=1&b=2"; the file loaded first is kept and the later
            // one is only logged.
            if (matchingResources.containsKey(matcher)) {
                LOGGER.error("Conflicting requests found, no unique match criteria met: ["
                        + matchingResources.get(matcher) + ", " + resource + "]");
            } else {
                matchingResources.put(matcher, resource);
            }
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        final Request request = chain.request();

        final PresetMatcher matcher = new PresetMatcher();
        matcher.httpRequest = true;
        matcher.requestMethod = HttpMethod.valueOf(request.method());
        // The port is always appended, and OkHttp reports the scheme's default port when the URL
        // gives none, so a preset host must be written as host:port, e.g. "host:443" for an https
        // URL.
        matcher.requestHost = String.format("%s:%d", request.url().host(), request.url().port());
        matcher.requestPath = request.url().encodedPath();
        // Path and query stay percent-encoded, so presets must use the encoded form; the query is
        // null when the URL has none.
        matcher.requestQuery = request.url().encodedQuery();

        // The request matcher has httpRequest set. HashMap calls equals on this argument with each
        // stored preset as the other object, so equals hands the comparison to the preset, which
        // then checks this request in the request branch.
        final Resource resource = matchingResources.get(matcher);

        if (resource != null) {
            LOGGER.info("Match found for request : " + matcher);
            LOGGER.info("Returning response from resource " + resource.getFilename());

            PresetRepresentation representation = mapper.readValue(resource.getInputStream(), PresetRepresentation.class);

            if (representation != null) {
                // A missing payload and one that fails to serialize both give an empty body,
                // because a null result from map leaves the Optional empty.
                String responseString = Optional.ofNullable(representation.responsePayload)
                        .map(node -> {
                            try {
                                return mapper.writeValueAsString(node);
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                                return null;
                            }
                        })
                        .orElse("");

                return new Response.Builder()
                        .code(representation.responseCode)
                        .message(representation.responseStatus)
                        .request(chain.request())
                        .protocol(Protocol.HTTP_1_1)
                        .body(ResponseBody.create(MediaType.parse("application/json"), responseString.getBytes()))
                        .addHeader("content-type", "application/json")
                        .build();
            }
        }

        // Reached both when no preset matches and when the preset file parses to null.
        LOGGER.error("No response specified for the request: " + matcher + "; or failed to obtain the representation.");

        // return Not Found with empty body
        return new Response.Builder()
                .code(404)
                .message(HttpStatus.NOT_FOUND.toString())
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .build();
    }

    @JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    private static class PresetRepresentation {
        HttpMethod requestMethod;
        String requestHost;
        String requestPath;
        String requestQuery;

        /**
         * Used when the preset file leaves these fields out.
         */
        int responseCode = 200;
        String responseStatus = "OK";
        JsonNode responsePayload;
    }

    /**
     * Serves as the map key for a loaded preset (httpRequest false) and as the probe built from a
     * live request (httpRequest true); the flag decides which comparison equals applies.
     */
    @JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
    )
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class PresetMatcher {
        HttpMethod requestMethod;
        String requestHost;
        String requestPath;
        String requestQuery;
        boolean httpRequest;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PresetMatcher that = (PresetMatcher) o;
            // When a request is compared with a preset, the call is turned around so the request
            // branch below always treats the preset's optional fields as the pattern.
            if (httpRequest && !that.httpRequest) return that.equals(this);

            // this is HTTP request - its query must contain the preset query
            if (that.httpRequest) {
                // A null preset host or query matches anything; otherwise hosts must be equal and
                // the request query must contain the preset query as a substring, so preset "id=5"
                // matches "id=5&x=1" and also "id=50", while a request with no query matches only
                // presets without one.
                return requestMethod == that.requestMethod &&
                        requestPath.equals(that.requestPath) &&
                        (requestHost == null || Objects.equals(requestHost, that.requestHost)) &&
                        (requestQuery == null || Optional.ofNullable(that.requestQuery).filter(thatQuery -> thatQuery.contains(requestQuery)).isPresent());
            } else { // this is cached requests - here the comparison is fuzzy, either query may contain the other
                // Used between two presets during the constructor's duplicate check, where a null
                // on either side, or either query containing the other, counts as equal.
                return requestMethod == that.requestMethod &&
                        requestPath.equals(that.requestPath) &&
                        (requestHost == null || that.requestHost == null || Objects.equals(requestHost, that.requestHost)) &&
                        (requestQuery == null || that.requestQuery == null || that.requestQuery.contains(requestQuery) || requestQuery.contains(that.requestQuery));
            }

        }

        @Override
        public int hashCode() {
            // Hashes only method and path because host and query compare loosely, so any two
            // matchers that can be equal land in the same bucket.
            return Objects.hash(requestMethod, requestPath);
        }

        @Override
        public String toString() {
            return String.format("PresetMatcher(requestMethod=%s, requestHost='%s', requestPath='%s', requestQuery='%s')",
                    requestMethod, requestHost, requestPath, requestQuery);
        }
    }
}
