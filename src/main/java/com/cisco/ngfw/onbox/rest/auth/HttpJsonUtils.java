/*
 * Servlet helpers that read a request body as a parameter map or a typed model and write JSON
 * bodies and status messages. Reading runs a method check, then a content-type check, then either
 * Jackson parsing of the whole body or taking the first value of each form parameter. The
 * resulting map can then fill a model's fields by reflection. Responses are built as maps,
 * serialized with a new ObjectMapper per call and written through the response writer, which is
 * then closed.
 */
package com.cisco.ngfw.onbox.rest.auth;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;

public class HttpJsonUtils {

    private static Logger logger = LoggerFactory.getLogger(HttpJsonUtils.class);

    public static final String MESSAGE = "message";
    public static final String STATUS_CODE = "status_code";

    /**
     * Servlet path plus path info when present, e.g. "/api" and "/token" give "/api/token"; path
     * info is null for many mappings, hence the check.
     */
    public static String getRequestPath(HttpServletRequest request) {
        String urlStr = request.getServletPath();
        if (request.getPathInfo() != null) {
            urlStr += request.getPathInfo();
        }
        return urlStr;
    }

    /**
     * Read parameters from body. Support "application/json" or "application/x-www-form-urlencoded".
     */
    public static Map<String, Object> getParamMapFromRequest(HttpServletRequest httpRequest, String expectedMethod) throws ServletException, IOException {
        // A null expected method accepts any method; a mismatch throws
        // HttpRequestMethodNotSupportedException naming the allowed one.
        if (expectedMethod != null && !expectedMethod.equalsIgnoreCase(httpRequest.getMethod())) {
            logger.error("Method is not {}", expectedMethod);
            throw new HttpRequestMethodNotSupportedException(httpRequest.getMethod(), new String[] { expectedMethod });
        }
        MediaType mediaType = MediaType.APPLICATION_FORM_URLENCODED; // GET requests are always treated as
                                                                     // form-urlencoded
        if (!"GET".equalsIgnoreCase(httpRequest.getMethod())) {
            mediaType = MediaType.parseMediaType(httpRequest.getContentType());
        }

        if (MediaType.APPLICATION_JSON.isCompatibleWith(mediaType)) {
            String jsonStr = HttpJsonUtils.getStringContentFromRequest(httpRequest);
            // Values keep their JSON types, such as numbers, booleans, nested maps and lists,
            // rather than becoming strings.
            return HttpJsonUtils.convertToJsonModel(jsonStr, HashMap.class);

        } else if (MediaType.APPLICATION_FORM_URLENCODED.isCompatibleWith(mediaType)) {
            Map<String, Object> resultMap = new HashMap<>();
            Map<String, String[]> paramsMap = httpRequest.getParameterMap();
            // Only the first value of a repeated parameter is kept, and parameters without a value
            // are left out.
            for (String key : paramsMap.keySet()) {
                String[] arr = paramsMap.get(key);
                String value = (arr != null && arr.length >= 1) ? arr[0] : null;
                if (value != null) {
                    resultMap.put(key, value);
                }
            }
            return resultMap;

        } else {
            logger.error("Content-type is neither {} nor {}", MediaType.APPLICATION_JSON.toString(),
                    MediaType.APPLICATION_FORM_URLENCODED.toString());
            List<MediaType> l = new ArrayList<>(1);
            l.add(MediaType.APPLICATION_JSON);
            l.add(MediaType.APPLICATION_FORM_URLENCODED);
            throw new HttpMediaTypeNotSupportedException(mediaType, l);
        }
    }

    /**
     * Read parameters from body. Support "application/json" or "application/x-www-form-urlencoded".
     */
    public static <T> T getJsonObjectFromRequest(HttpServletRequest httpRequest, String expectedMethod,
            Class<T> modelClass) throws ServletException, IOException {

        Map<String, Object> paramMap = getParamMapFromRequest(httpRequest, expectedMethod);

        try {
            return getJsonObjectFromParamMap(paramMap, modelClass);
        } catch (InstantiationException | IllegalAccessException e) {
            logger.error("Failed to de-serialize form-params into object of type " + modelClass.getName(), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only fetches top-level fields
     */
    public static <T> T getJsonObjectFromParamMap(Map<String, Object> paramMap, Class<T> modelClass)
            throws InstantiationException, IllegalAccessException {
        // Needs an accessible no-argument constructor; any key missing from the map leaves that
        // field at its default value.
        T obj = modelClass.newInstance();

        // Walks up to Object so inherited fields are filled too; a name declared both in a class
        // and in its superclass is set once per declaration.
        for (Class<?> clz = modelClass; clz != null; clz = clz.getSuperclass()) {
            Field[] fields = clz.getDeclaredFields();
            if (fields == null) {
                continue;
            }

            for (Field f : fields) {
                JsonProperty jsonProperty = f.getAnnotation(JsonProperty.class);
                String name;
                // The map key is the JsonProperty value when the field is annotated, otherwise the
                // Java field name.
                if (jsonProperty != null) {
                    name = jsonProperty.value();
                } else {
                    name = f.getName();
                }
                Object objVal = paramMap.get(name);
                // Every value goes through toString first, so a JSON number 300 becomes "300" and
                // is parsed back for numeric fields.
                String strVal = (objVal == null) ? null : objVal.toString();

                if (strVal != null) {
                    f.setAccessible(true);
                    Class<?> fieldType = f.getType();
                    Object fieldVal = strVal; // String is default

                    // Only int, boolean and long fields, boxed or not, are converted. Non-numeric
                    // text throws NumberFormatException, and Boolean.valueOf yields false for
                    // anything except "true" in any letter case. Other field types receive the
                    // String, which f.set rejects with IllegalArgumentException unless the field
                    // can hold a String.
                    if (Integer.class.equals(fieldType) || int.class.equals(fieldType)) {
                        fieldVal = new Integer(strVal);
                    } else if (Boolean.class.equals(fieldType) || boolean.class.equals(fieldType)) {
                        fieldVal = Boolean.valueOf(strVal);
                    } else if (Long.class.equals(fieldType) || long.class.equals(fieldType)) {
                        fieldVal = new Long(strVal);
                    }

                    f.set(obj, fieldVal);
                }
            }
        }
        return obj;
    }

    public static void sendStatusMessageResponse(HttpServletResponse httpResponse, int statusCode, String message)
            throws ServletException, IOException {
        Map<String, Object> msgMap = new HashMap<>(2);

        msgMap.put(STATUS_CODE, statusCode);
        msgMap.put(MESSAGE, message);

        // The status is set before the body, because flushing the writer commits the response and
        // the status can no longer change after that.
        httpResponse.setStatus(statusCode);

        HttpJsonUtils.writeJsonObjectToResponse(httpResponse, msgMap);
    }

    public static void sendStatusMessageResponse(HttpServletResponse httpResponse, int statusCode, int internalCode,
            String message) throws ServletException, IOException {
        Map<String, Object> responseMap = new HashMap<>();

        responseMap.put(STATUS_CODE, statusCode);
        // Same body as the two-key version plus the internal code, e.g.
        // {"status_code":403,"internal_error_code":7,"message":"..."}, with no fixed key order.
        responseMap.put("internal_error_code", internalCode);

        responseMap.put(MESSAGE, message);

        httpResponse.setStatus(statusCode);

        HttpJsonUtils.writeJsonObjectToResponse(httpResponse, responseMap);
    }

    public static <T> void writeJsonObjectToResponse(HttpServletResponse httpResponse, T jsonObj)
            throws ServletException, IOException {

        // Serializing before touching the response means a serialization failure throws
        // IllegalStateException before anything is written.
        String jsonStr = HttpJsonUtils.serializeToJsonStr(jsonObj);

        PrintWriter writer = httpResponse.getWriter();
        httpResponse.setContentType("application/json");
        try {
            writer.write(jsonStr);

        } finally {
            // Flush and close run even when the write fails; closing ends the response, so nothing
            // more can be written after this call.
            writer.flush();
            writer.close();
        }
    }

    public static String getStringContentFromRequest(HttpServletRequest httpRequest) throws IOException {
        BufferedReader br = httpRequest.getReader();
        StringBuilder sb = new StringBuilder();
        try {
            String line = br.readLine();
            // readLine strips line terminators, so the lines are joined with no separator.
            for (; line != null; line = br.readLine()) {
                sb.append(line);
            }
        } finally {
            br.close();
        }

        return sb.toString();
    }

    public static <T> T convertToJsonModel(String jsonStr, Class<T> modelClass) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Parse and mapping errors are rethrown as IOExceptions carrying only a fixed message
            // and no cause; other I/O errors are logged with their stack trace and rethrown
            // unchanged.
            T jsonObj = objectMapper.readValue(jsonStr, modelClass);
            return jsonObj;
        } catch (JsonParseException e) {
            String msg = "Failed to de-serialize json string - JsonParseException";
            logger.error(msg);
            throw new IOException(msg);
        } catch (JsonMappingException e) {
            String msg = "Failed to de-serialize json string - JsonMappingException";
            logger.error(msg);
            throw new IOException(msg);
        } catch (IOException e) {
            logger.error("Failed to de-serialize json string", e);
            throw e;
        }
    }

    public static <T> String serializeToJsonStr(T jsonObj) {
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonStr = null;
        try {
            jsonStr = objectMapper.writer().writeValueAsString(jsonObj);
            return jsonStr;

        } catch (JsonProcessingException e) {
            logger.error("Fail to serialize jsonObj to String: " + jsonObj.toString(), e);
            // Failure surfaces as an unchecked exception, so callers have no checked exception to
            // handle.
            throw new IllegalStateException(e);
        }
    }
}
