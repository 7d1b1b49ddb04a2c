/*
 * Loads the metric-group catalog from a classpath JSON file into a MetricsGroupItem through one
 * shared Jackson ObjectMapper. readJsonData reads the whole resource as UTF-8 text and then maps
 * it. On an IOException it logs the error and returns a fresh MetricsGroupItem whose items list is
 * null.
 */
package com.cisco.ngfw.onbox.models.azure;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@ApiViewerIgnore
public class MetricsGroupData {

    private static final Logger LOGGER = Logger.getLogger(MetricsGroupData.class);

    public static final String RESOURCE_ROOT_DIRECTORY = "/com/cisco/ngfw/onbox/azure/MetricsGroupsData.json";
    /**
     * One static mapper serves all instances, since it is never reconfigured after creation.
     */
    private static ObjectMapper mapper = new ObjectMapper();


    public MetricsGroupData() {
    }

    public MetricsGroupItem readJsonData() {

        MetricsGroupItem metricsGroupItem = new MetricsGroupItem();
        LOGGER.info("readJsonData called... ");
        String specJsonSchema = null;
        InputStream specJsonSchemaIS = null;
        try {
            // getResourceAsStream returns null when the file is absent, and that case surfaces
            // from toString as a runtime exception, not the caught IOException.
            specJsonSchemaIS = MetricsGroupData.class.getResourceAsStream(RESOURCE_ROOT_DIRECTORY);
            specJsonSchema = IOUtils.toString(specJsonSchemaIS, StandardCharsets.UTF_8);
            metricsGroupItem = mapper.readValue(specJsonSchema, MetricsGroupItem.class);
        } catch (IOException e) {
            LOGGER.error("ReadJsonData Exception:" + e.getMessage());
        }
        return metricsGroupItem;
    }

}
