/*
 * Builds the URL category lookup maps from JSON feed files. processBrightCloudToBeakerIdMap maps
 * each integer id under "brightcloud" to the list of integer ids under "beaker".
 * parseURLCategoryInfo builds URLCategory objects keyed by uuid from the aup and threat category
 * files. Both methods read through getJsonRootNode, which uses the file on disk when it exists and
 * otherwise a classpath resource with the same file name. Read and parse failures are logged, and
 * each method returns whatever it had built by then. Both results always contain the uncategorized
 * entry for id 65534, whether or not the files loaded.
 */
package com.cisco.ngfw.onbox.backend.helpers;

import com.cisco.ngfw.onbox.models.URLCategory;
import com.cisco.ngfw.onbox.models.enums.URLCategoryState;
import com.cisco.ngfw.onbox.utils.Utils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class URLCategoryHelper {
    private static Logger logger = LoggerFactory.getLogger(URLCategoryHelper.class);

    private static final String BRIGHT_CLOUD = "brightcloud";
    private static final String BEAKER = "beaker";

    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String UUID = "uuid";
    private static final String TYPE  = "type";
    private static final String STATE = "state";
    private static final String MNEMONIC = "mnemonic";
    private static final String DELETED = "deleted";

    private static final String ID_MAPPING = "id_mapping";

    private static final String AUP_CATEGORY = "aup_cats";

    /**
     * Injected from a property; if the named file is missing, only its file name is reused to find
     * a classpath resource.
     */
    @Value("${brightCloudToBeakerMap.location}")
    private String brightCloudToBeakerMapFileLocation = null;

    @Value("${aupCategoryFileLocation.location}")
    private String aupCategoryFileLocation = null;

    @Value("${threatCategoryFileLocation.location}")
    private String threatCategoryFileLocation = null;


    /***
     * This method fetches and parses brightCloud to beaker mapping file
     * to form a map of brightCloudCategoryId -> list of beakerCategoryIds.
     *
     * @return Map: key | brightCloudCategoryId, value | List of beakerCategoryIds
     */
    public Map<Integer, List<Integer>> processBrightCloudToBeakerIdMap() {
        // Entries go in as each mapping element is read, so an error part way through keeps the
        // ones already built.
        Map<Integer, List<Integer>> brightCloudToBeakerIdMap = new HashMap<>();
        JsonNode rootNode = null;
        try {
            rootNode = getJsonRootNode(brightCloudToBeakerMapFileLocation);
            // A missing id_mapping array gives null here, and the loop then throws
            // NullPointerException, which the catch below logs.
            Iterable<JsonNode> maps = rootNode.get(ID_MAPPING);
            for (JsonNode map : maps) {
                List<Integer> beakerIds = new ArrayList<>();
                // Each element must have a brightcloud field. intValue gives 0 for a non-numeric
                // node, and a later element with the same id replaces the earlier list.
                int brightCloudId = map.get(BRIGHT_CLOUD).intValue();
                Iterator<JsonNode> beakerMaps = map.get(BEAKER).elements();
                while (beakerMaps.hasNext()) {
                    JsonNode node = beakerMaps.next();
                    // asInt also converts numeric text, so "12" gives 12; anything it cannot
                    // convert gives 0.
                    beakerIds.add(node.asInt());
                }
                brightCloudToBeakerIdMap.put(brightCloudId, beakerIds);
            }
        } catch (IOException | NullPointerException exception) {
            // The error is only logged, so the caller still gets the partial map plus the fixed
            // entry added below.
            logger.error("Exception while parsing Brightcloud to Beaker map file. Continuing...", exception);
        }
        // the uncategorized category always maps to itself
        brightCloudToBeakerIdMap.put(65534, Collections.singletonList(65534));
        // The fixed put above runs after the try, so key 65534 is always present mapped to itself,
        // overriding any list the file gave it.
        return brightCloudToBeakerIdMap;
    }


    /**
     * This method reads and parses the aup categories file & threat categories
     * file to form a map of UrlCategoryUUID -> URLCategory object.
     *
     * @return Map: key | urlCategoryUUID, value | URLCategory object
     */
    public Map<String, URLCategory> parseURLCategoryInfo() {
        Map<String, URLCategory> urlCategories = new HashMap<>();
        JsonNode rootNode;
        URLCategory urlCategory;

        // Each file keeps its categories under a different field, so the field name is looked up
        // by file location. If both properties name the same location, the second put wins and
        // both passes read "threatcats".
        Map<String, String> categoryFileElementsRootNode = new HashMap<>();
        categoryFileElementsRootNode.put(aupCategoryFileLocation, "aupcats");
        categoryFileElementsRootNode.put(threatCategoryFileLocation, "threatcats");

        // The aup file is read first, then the threat file. Each has its own try, so one failing
        // still lets the other load. A threat entry with the same uuid as an aup entry replaces
        // it.
        for(String categoryFileLocation: new String[]{aupCategoryFileLocation, threatCategoryFileLocation}){
            try {
                rootNode = getJsonRootNode(Utils.relocateFile(categoryFileLocation));
                // path() yields a missing node rather than null, so an absent holder field gives
                // no categories instead of an exception.
                JsonNode categoriesHolderNode = rootNode.path(categoryFileElementsRootNode.get(categoryFileLocation));

                Iterator<JsonNode> categoryNodes = categoriesHolderNode.elements();
                while (categoryNodes.hasNext()) {
                    JsonNode categoryNode = categoryNodes.next();

                    urlCategory = new URLCategory();
                    // Missing fields become defaults rather than errors: 0 for the id, empty text
                    // for strings, and false for deleted.
                    urlCategory.setUrlCategoryId(categoryNode.path(ID).asInt());
                    urlCategory.setName(categoryNode.path(NAME).asText());
                    urlCategory.setUrlCategoryType(categoryNode.path(TYPE).asText());
                    urlCategory.setDeleted(categoryNode.path(DELETED).asBoolean(false));
                    urlCategory.setMnemonicName(categoryNode.path(MNEMONIC).asText());
                    urlCategory.setState(URLCategoryState.toEnum(categoryNode.path(STATE).asText()));
                    urlCategory.setUuid(categoryNode.path(UUID).asText());

                    // Categories without a uuid all share one key, so only the last of them read
                    // survives.
                    urlCategories.put(urlCategory.getUuid(),urlCategory);
                }
            } catch (IOException | NullPointerException exception) {
                logger.error("Exception while parsing URL Category feed file. Continuing...", exception);
            }
        }
        // Adds the uncategorized category only if neither file supplied this uuid; an entry read
        // from a file is kept as it is. The log text names the aup file, but the check covers both
        // files.
        urlCategories.computeIfAbsent("abba9b63-bb10-4729-b901-2e2aa0f65534", value -> {
            logger.info("Uncategorized Category is not present in aup_categories file, so adding it.");
            URLCategory uncategorizedCategory = new URLCategory();
            uncategorizedCategory.setUrlCategoryId(65534);
            uncategorizedCategory.setName("Uncategorized");
            uncategorizedCategory.setMnemonicName("uncat");
            uncategorizedCategory.setUuid("abba9b63-bb10-4729-b901-2e2aa0f65534");
            uncategorizedCategory.setState(URLCategoryState.URL_CATEGORY_IN_EFFECT);
            uncategorizedCategory.setDeleted(false);
            uncategorizedCategory.setUrlCategoryType(AUP_CATEGORY);
            return uncategorizedCategory;
        });
        return urlCategories;
    }


    /***
     * A helper method to load provided file from
     * filesystem or resources section
     *
     * @param fileLocation location of a file
     * @return root node of the parsed JSON, or null when no location is given
     * @throws IOException IO exceptions thrown during reading file.
     *
     */
    protected JsonNode getJsonRootNode(String fileLocation) throws IOException {
        // Callers then call methods on the null root, and the resulting NullPointerException lands
        // in their catch blocks.
        if(fileLocation==null) {
            return null;
        }
        File inputFile = new File(fileLocation);
        ObjectMapper objectMapper = new ObjectMapper();
        BufferedReader bufferedReader = null;
        // A file on disk takes precedence. Otherwise only the name, not the directory, is tried as
        // a resource relative to this class's package, so "a/b/cats.json" falls back to the
        // resource "cats.json".
        if (inputFile.exists()) {
            logger.info("File found in the cloud download directory.");
            bufferedReader = new BufferedReader(new FileReader(fileLocation));
        } else {
            logger.info("File not found. Using resource file:"+inputFile.getName());
            // If no such resource exists, getResourceAsStream returns null and the reader
            // constructor throws NullPointerException, which both callers catch.
            bufferedReader = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(inputFile.getName())));
        }
        JsonNode rootNode = objectMapper.readTree(bufferedReader);

        return rootNode;
    }
}
