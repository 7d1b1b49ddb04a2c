/*
 * Reports memory usage as a whole percentage from an HTTP metrics endpoint. fetchFieldValue
 * downloads JSON from the configured base URL plus "/mem". It sums the values of items whose "mem"
 * tag is "total" and of those tagged "used", ignoring case, and returns used over total as a
 * rounded percentage.
 */
package com.cisco.sensor.reporting.hpm;

import com.cisco.sensor.reporting.hpm.model.HpmMetricEntity;
import com.cisco.sensor.reporting.hpm.model.HpmResponse;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class HPMMemoryUsage extends HPMEventField {

    private static final String HPM_MEM_USAGE_URL_TAG = "/mem";
    private static Logger logger = LoggerFactory.getLogger(HPMMemoryUsage.class);

    @Value("${eventing.reporting.hpm.baseUrl}")
    private String hpmBaseUrl;

    private static final String MEM_USAGE_FIELD_NAME = "Memory_Usage";

    @Override
    protected Integer fetchFieldValue() {
        // Starts at 0, so a response without items, or a failed fetch, reports 0.
        Integer usage = 0;

        try {
            // get JSON response from API
            String json = IOUtils.toString(new URL(hpmBaseUrl + HPM_MEM_USAGE_URL_TAG));
            Type responseType = new TypeToken<HpmResponse<HpmMetricEntity>>() {}.getType();
            HpmResponse<HpmMetricEntity> memoryUsage = new Gson().fromJson(json, responseType);

            if (memoryUsage.getItems() != null) {
                // Sums every item tagged total, so several such items are added together.
                double totalMemory = memoryUsage.getItems().stream()
                        .filter(item -> item.getTags().get("mem").equalsIgnoreCase("total"))
                        .mapToDouble(item -> item.getFields().getValue())
                        .sum();

                double usedMemory = memoryUsage.getItems().stream()
                        .filter(item -> item.getTags().get("mem").equalsIgnoreCase("used"))
                        .mapToDouble(item -> item.getFields().getValue())
                        .sum();

                // For example, 3.0 used over 8.0 total gives 37.5, which rounds to 38.
                usage = (int) Math.round((usedMemory / totalMemory) * 100); // get mem percentage
            }

        } catch (IOException e) {            
            // I/O failures are logged and leave usage at 0.
            logger.error(getClass().getName(), e.getMessage());
        } catch(ArithmeticException e) {
            logger.error(getClass().getName(), e.getMessage());
        }
        return usage;
    }

    @Override
    public String getFieldName() {
        return MEM_USAGE_FIELD_NAME;
    }

}
