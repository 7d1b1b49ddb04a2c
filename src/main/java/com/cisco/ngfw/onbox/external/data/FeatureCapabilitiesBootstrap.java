package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.handlers.FeatureCapabilitiesHandler;
import com.cisco.ngfw.onbox.bootstrap.BootstrapComponent;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.FeatureCapabilities;
import com.cisco.ngfw.onbox.models.FeatureCapabilities.Feature;
import com.cisco.ngfw.onbox.models.FeatureCapabilitiesResource;
import com.cisco.ngfw.onbox.models.UrlHandlerPair;
import com.cisco.ngfw.onbox.utils.ClassPathXmlContextParser;
import com.cisco.ngfw.onbox.utils.NgfwResourceFinderXmlEntry;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;

/**
 * Bootstraps the platform to identify and capture the feature capabilities of the platform.
 */
@BootstrapComponent(name = "FeatureCapabilitiesBootstrap",
        description = "Identifying and capturing the capabilities of the system",
        requires = "DBSchemaBootstrap",
        phase = 10)

public class FeatureCapabilitiesBootstrap extends EntityBootstrap {
    private static Logger logger = LoggerFactory.getLogger(FeatureCapabilitiesBootstrap.class);

    @Value("${applicationcontext.location}")
    public String appContextFilepath;

    @Value("${featureCapabilities.location}")
    public String featureCapabilitiesFileLocation;

    /**
     * Keyed by bean name, which must match the capabilitiesHandler metadata value on a resource
     * url.
     */
    @Autowired
    private Map<String, FeatureCapabilitiesHandler> featureCapabilitiesHandlerMap;

    /**
     * Keyed by resource name and entity name joined with an underscore; rebuilt on every parse.
     */
    HashMap<String, FeatureCapabilitiesResource> featureCapabilitiesResourceMap;
    private List<UrlHandlerPair> urlHandlerPairList;


    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        logger.info("Bootstrap-ing feature capabilities for platform....");
        try {
            // Fills both the resource map and the url-handler list; the checks below rely on that.
            parseAppContextFile();
        } catch (Exception e) {
            logger.error("Unable to parse *-context.xml files", e);
            // Only the cause is kept, so a parse failure with no cause loses the original detail.
            throw new NGFWApplicationException(new ApplicationException("VAL.featureCapabilitiesParseException", e.getCause()));
        }
        if (featureCapabilitiesResourceMap == null || featureCapabilitiesResourceMap.isEmpty()) {
            logger.error("No feature capabilities resource found in context files");
            throw new NGFWApplicationException(new ApplicationException("VAL.featureCapabilitiesNoResource"));
        }

        // At least one url must carry a handler; with none, every feature would be enabled
        // unconditionally.
        if (CollectionUtils.isEmpty(urlHandlerPairList)) {
            logger.error("Unexpected situation: no features capabilities handlers found in context files during bootstrap-ing");
            throw new NGFWApplicationException(new ApplicationException("VAL.featureCapabilitiesNoHandlers"));
        }

        logger.info("{} feature capabilities url - handler pairs found", urlHandlerPairList.size());

        try {
            FeatureCapabilities featureCapabilities = createFeatureCapabilitiesForPlatform();

            saveFeatureCapabilitiesToFile(featureCapabilities);
        } catch (ApplicationException ae) {
            logger.error("Unable to build feature capabilities platform config files", ae);
            throw new NGFWApplicationException(ae);
        } catch (Exception e) {
            logger.error("Unable to build feature capabilities platform config files", e);
            throw new NGFWApplicationException(new ApplicationException("VAL.featureCapabilitiesGeneralException", e.getCause()));
        }
    }

    /**
     * The feature capabilities found in the application context are captured in the
     * FeatureCapabilitiesResource object. This object basically contains all the urls which
     * have an associated capabilities handler. A set of capabilities handler can be associated
     * to a url. (the url can have a get/post/delete all associated to the same feature capabilities
     * handler, for example a base_url_1/feature capabilitiesHandler_x & base_url_1/feature capabilitiesHandler_y
     * is possible). The suffix or parameters also contribute to the distinct urls, For example /deviceinterface/translator is
     * different from /deviceinterface/{equipmentUUID} from feature capabilities captured perspective.
     *
     * For each url, only 1 handler is needed to perform identification of enabling of that url. We do not rely on
     * method type (full url comparison with parameters) to identify the handlers to use to compute whether the url is
     * enabled or not.
     *
     * This creates the featureCapabilities map, with key the feature name and the value is the feature:
     * 1. feature name: this is the lowercased entity name of the resource
     * 2. url: this is the url of the resource and associated feature. for feature containing only get, 1 url is found
     *
     * The final feature capabilities map will be saved in a file
     *
     * This method goes as follow:
     * 1. create a map of feature name - feature (urls). at this point all features are enabled
     * 2. create a map of final feature capabilities. This map starts out empty
     * 3. for each feature (map1) , we compare its urls with all url-handler pairs obtained when we parsed the application context
     *    all features that do not have handlers associated to them are added to the final features-capabilities map and enabled by default
     * 4. all features already in the final features capabilities map (map2) are removed from map1
     * 5. for each of the remaining features in map1, we use the capabilities handler for that url to determine whether the
     *    url is available or not. all features that are available are added to the final features capabilities map
     *
     * @return FeatureCapabilities
     */
    private FeatureCapabilities createFeatureCapabilitiesForPlatform() {
        // Keyed by lowercased entity name, so the urls of resources with the same entity name but
        // different resource names are merged into one feature.
        Map<String, Feature> completeFeatureMap = new HashMap<>();
        Map<String, Feature> finalFeatureMap = new HashMap<>();
        FeatureCapabilities featureCapabilities = new FeatureCapabilities();

        // The map is attached empty and filled afterwards; the returned object sees every later
        // put.
        featureCapabilities.setFeatureMap(finalFeatureMap);

        featureCapabilitiesResourceMap.keySet().forEach(featureCapabilitiesResourceName -> {
            FeatureCapabilitiesResource featureCapabilitiesResource = featureCapabilitiesResourceMap.get(featureCapabilitiesResourceName);
            logger.debug("Resource name {} -  entity {} with urls - {} ", featureCapabilitiesResource.getName(),
                    featureCapabilitiesResource.getEntityTypeName(), featureCapabilitiesResource.getUrls());

            String lowercasedEntityName = StringUtils.lowerCase(featureCapabilitiesResource.getEntityTypeName());
            // we create a new feature which is the entity-name along with all the urls for that feature.
            // for example, the accessCapability entity  has a get, post & get all; then,
            // this will appear as 1 records with 3 urls

            Set<String> featureUrls = new TreeSet<>(featureCapabilitiesResource.getUrls());
            Feature existingFeature = completeFeatureMap.get(lowercasedEntityName);
            if (existingFeature != null) {
                featureUrls.addAll(existingFeature.getUrls());
            }
            completeFeatureMap.put(lowercasedEntityName, new Feature(lowercasedEntityName, featureUrls));
        });

        logger.info("Found a total of {} features / resources ", completeFeatureMap.size());

        // enable all features that do NOT have url handlers associated to the urls defined for that feature.
        // By doing this, features that can not be disabled are added directly to the final featureCapabilities
        completeFeatureMap.entrySet().stream()
                .filter(featureEntry -> urlHandlerPairList.stream()
                        .noneMatch(urlHandlerPair -> featureEntry.getValue().getUrls().contains(urlHandlerPair.getUrl())))
                .forEach(featureEntry -> {
                    // adds the feature capability to be enabled by default
                    Feature feature = finalFeatureMap.put(featureEntry.getKey(), featureEntry.getValue());

                });

        // keep only the features whose availability has to be evaluated by a handler
        completeFeatureMap.keySet().removeAll(finalFeatureMap.keySet());

        /**
         * for each of the featureCapabilities (to evaluate to enable or not),
         * Find the handler associated with features with a url matching the urls all handler
         * Using the handler, identify whether or not the feature is enabled.
         */
        completeFeatureMap.forEach((key, feature) -> {

            // When a feature's urls map to several handlers, the first pair in parse order
            // decides; the others are ignored.
            UrlHandlerPair urlHandlerPair = urlHandlerPairList.stream()
                    .filter(urlHandler -> feature.getUrls().contains(urlHandler.getUrl()))
                    .findFirst().orElseThrow(() -> {
                        logger.error("Unexpected situation: found feature without a matching url handler {} - {}", feature.getName(),
                                feature.getUrls());
                        // if this happens, that means we have captured capabilities in the initial context parse
                        // that is not set for the featureCapabilities/ the handlers that we parsed, which should not the case
                        return new ApplicationException("VAL.featureCapabilitiesNoHandler");
                    });

            logger.debug("Found feature capabilities url-handler pair {} for features with urls {}", urlHandlerPair, feature.getUrls());

            FeatureCapabilitiesHandler featureCapabilitiesHandler = featureCapabilitiesHandlerMap.get(urlHandlerPair.getCapabilitiesHandler());

            // The metadata names a bean that is not in the Spring context.
            if (featureCapabilitiesHandler == null) {
                logger.error("Unexpected error: feature capabilities handler {} for url {} is not found in context", urlHandlerPair.getCapabilitiesHandler(), urlHandlerPair.getUrl());
                throw new ApplicationException("VAL.featureCapabilitiesMissingHandler", urlHandlerPair.getCapabilitiesHandler());
            }

            // Unavailable features are simply left out of the final map, so absence means
            // disabled.
            if (featureCapabilitiesHandler.handle()) {
                logger.info("Feature with urls {} name {} and handler {} is available", feature.getUrls(), feature.getName(), urlHandlerPair.getCapabilitiesHandler());

                // setting any api constraint for the capability before adding the new feature capability to the mix
                feature.setApiConstraints(featureCapabilitiesHandler.getApiConstraints());
                // setting any attribute capability for the feature capability
                feature.setAttributeCapabilities(featureCapabilitiesHandler.getAttributeCapabilities());
                // Constraints are set before the put so the saved feature carries them.
                finalFeatureMap.put(key, feature);
            } else {
                logger.info("Feature capability with urls {} and capabilities handler {} is NOT available", feature.getUrls(), urlHandlerPair.getCapabilitiesHandler());
            }

        });

        return featureCapabilities;
    }


    private void saveFeatureCapabilitiesToFile(FeatureCapabilities featureCapabilities) throws IOException {

        logger.info("Preparing to save the feature capabilities data to file {}", featureCapabilitiesFileLocation);

        File featureCapabilitiesFile;

        Path featureFilePath = Paths.get(featureCapabilitiesFileLocation);

        // Absolute paths are written in place; relative paths are written under the project's
        // resources folder.
        if (featureFilePath.isAbsolute()) {
            // file exist, delete existing file and create new one

            // if file exist, file will be deleted.
            // if it doesn't exist, now we need to know whether parent directory of it exist, if it doesn't exist create it !!!
            boolean fileDeleted = Files.deleteIfExists(featureFilePath);
            // When the file was deleted its parent already exists; otherwise a missing parent is
            // created. Only one directory level is created, so a missing grandparent makes this
            // throw.
            if ( !fileDeleted && !featureFilePath.getParent().toFile().exists() ) {
                logger.info("Create missing parent directory {}", featureFilePath.getParent());
                Files.createDirectory(featureFilePath.getParent());
            }
            // Fails if the file exists, which cannot happen after the delete unless another
            // process recreated it.
            Path newPath = Files.createFile(featureFilePath);
            featureCapabilitiesFile = newPath.toFile();

        } else {
            // relative path to the project

            String outputFolderPath = "src/main/resources/" + featureCapabilitiesFileLocation;
            featureCapabilitiesFile = new File(outputFolderPath);
            // Creates the file and any missing parent folders, truncating old content.
            FileUtils.write(featureCapabilitiesFile, "");
        }

        // Guards the write below against a file that could not be created.
        if (!featureCapabilitiesFile.exists()) {
            logger.error("Unable to create file {}", featureCapabilitiesFileLocation);
            throw new ApplicationException("VAL.featureCapabilitiesWriteException", featureCapabilitiesFileLocation);
        }

        ObjectMapper objectMapper = new ObjectMapper();

        // Overwrites the whole file with the JSON form of the capabilities.
        objectMapper.writeValue(featureCapabilitiesFile, featureCapabilities);
        logger.info("Finished saving the feature capabilities data to file {}", featureCapabilitiesFileLocation);
    }

    /**
     * This method parses the app context and deduces the list of features available based on the paths
     * matching resources that have been declared. A resource can have multiple urls associated to it, which
     * translate to multiple operations defined on the url. For example /url1 - post, get and put has 3 operations
     * available. Each url (1) is potentially a feature in and of itself (or a group of features if the same url
     * has multiple distinct methods post,get, delete)) and will have a handler associated to it.
     * handlers are per url (1) basis (many operations can be enabled with a single handler bean). The handler
     * is associated to the url via "meta-properties"
     * TLDR: The app context defines the list of the features and provides enough data for us to identify whether the
     * feature is enabled or not
     * TLDR:
     * 1. for each resource defined, we add it to the featureCapabilitiesResourceMap, in which representation the url
     * of the feature and a bunch of other information is added in case it is needed.
     * 2. for each defined resource, we add each url with its handler in a list (urlHandlerPairList), which is used
     * later on to compute the availability of features for the platform based on it being enabled and the models
     * @return whether the application context file was found
     * @throws Exception exception
     */
    boolean parseAppContextFile() throws Exception {
        // Both collections are reset so a repeated bootstrap does not merge old entries.
        featureCapabilitiesResourceMap = new HashMap<>();

        urlHandlerPairList = new ArrayList<>();

        ClassPathXmlContextParser<NgfwResourceFinderXmlEntry> parser = ClassPathXmlContextParser.newParserWithDefaultResources();

        ClassPathResource classPathResource = new ClassPathResource(appContextFilepath);
        boolean appContextFound;
        // A missing context file is tolerated; the default resources are still parsed.
        if (appContextFound = classPathResource.exists()) {
            parser.addResources(classPathResource);
        } else {
            logger.warn("Application context not found, skipping its processing. Ignore if this is expected");
        }

        // parse the ngfw resource finder service files to identify the paths available in the application
        // for each resource path, create a new feature capabilities resource added to the
        // feature capabilities resource map

        List<NgfwResourceFinderXmlEntry> ngfwResourceFinderXmlEntryList = parser.parse();

        for (NgfwResourceFinderXmlEntry ngfwResourceFinderXmlEntry : ngfwResourceFinderXmlEntryList) {
            String capabilitiesResourceName = computeCapabilitiesResourceName(ngfwResourceFinderXmlEntry);

            FeatureCapabilitiesResource resource = featureCapabilitiesResourceMap.get(capabilitiesResourceName);
            // A TreeSet keeps urls sorted and drops duplicates when one path is listed twice.
            Set<String> paths = new TreeSet<>();
            if (resource == null) {

                resource = new FeatureCapabilitiesResource();

                // first time; we simply add the url to the value.
                paths.add(ngfwResourceFinderXmlEntry.getPath());
                resource.setUrls(paths);
                resource.setName(capabilitiesResourceName);
                resource.setEntityTypeName(ngfwResourceFinderXmlEntry.getEntityName());


            } else {
                // adding to the resource the new url
                paths.add(ngfwResourceFinderXmlEntry.getPath());
                // A new set is built each time and the resource's urls are replaced rather than
                // mutated.
                paths.addAll(resource.getUrls());
                resource.setUrls(paths);
            }
            // Stored under the same name computed above, since setName was given that value.
            featureCapabilitiesResourceMap.put(resource.getName(), resource);

            // add the url handler for each defined resource path in order to identify its availability based on platform
            // info and the handler
            addUrlHandlerPair(ngfwResourceFinderXmlEntry);
        }

        return appContextFound;
    }

    private String computeCapabilitiesResourceName(NgfwResourceFinderXmlEntry ngfwResourceFinderXmlEntry) {
        String resourceName = ngfwResourceFinderXmlEntry.getResourceName();
        String entityName = ngfwResourceFinderXmlEntry.getEntityName();

        // For example resource "a" and entity "B" give "a_B"; a null part appears as "null".
        return String.format("%s_%s", resourceName, entityName);
    }

    /**
     * Adds to the url handler pair list all urls and their handler. This is all rest APIs that have been
     * associated a feature capability handler. If a url has no handler, it is NOT added to the list.
     *
     * @param ngfwResourceFinderXmlEntry the parsed resource entry
     */
    private void addUrlHandlerPair(NgfwResourceFinderXmlEntry ngfwResourceFinderXmlEntry) {

        // Entries without this metadata get no pair, so their feature is enabled by default.
        Optional<?> capabilitiesHandler = ngfwResourceFinderXmlEntry.getMetadata("capabilitiesHandler");
        capabilitiesHandler.ifPresent(handler -> {
            // The metadata value is cast to String; a value of another type fails here.
            UrlHandlerPair urlHandler = new UrlHandlerPair(ngfwResourceFinderXmlEntry.getPath(), (String) handler);

            logger.debug("Found feature capabilities handler {}", urlHandler);

            urlHandlerPairList.add(urlHandler);
        });
    }

}
