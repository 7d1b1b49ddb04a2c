package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.handlers.FeatureToggleHandler;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.FeatureInformation;
import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Read-only entity backed by a JSON file; creation is always rejected.
 */
public class FeatureInformationRepository extends OperationalEntityRepository<FeatureInformation> {

    @Value("${featureInformation.location}")
    public String featureConf;

    @Autowired
    Map<String, FeatureToggleHandler> featureToggleHandler;

    private FeatureInformation featureInformation;

    private static Logger LOGGER = LoggerFactory.getLogger(FeatureInformationRepository.class);

    @Override
    public FeatureInformation createEntity(Class<FeatureInformation> entityClass, FeatureInformation newObject, RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        throw new ApplicationException("GENERAL.unknownError");
    }

    /**
     * If the file cannot be read, the last built instance is returned, or null if none was ever
     * built.
     */
    @Override
    public FeatureInformation getEntity(String uuid, RepositoryParam<?> param) {
        // Open the feature configuration file, parse the contents and create FeatureInformation class that is returned
        String fileContents = readFeatureInfo(featureConf);
        if(fileContents != null)
            featureInformation = buildFeatureInformation(fileContents);
        return featureInformation;
    }

    /**
     * Built once and cached; later calls ignore fileContents, so file edits are not picked up
     * until a new repository instance exists.
     */
    protected FeatureInformation buildFeatureInformation(String fileContents) {
        FeatureInformation featureInformation;

        // Only one instance of featureInformation is required
        if(this.featureInformation == null) {
            // Create a feature information to store, feature objects, each object contains name, enabled flag, handler name, url.
            FeatureInformation built = new FeatureInformation();
            // each feature has a name, enabled flag, handler name and urls
            List<FeatureInformation.Feature> featureList = new ArrayList();

            Object document = Configuration.defaultConfiguration().jsonProvider().parse(fileContents);

            // The deep scan collects every featurename under items, and its count drives the
            // indexed reads; a mismatch with items entries breaks the index lookups.
            ArrayList<String> featList = JsonPath.read(document, "$.items..featurename");
            for( int i=0; i < featList.size(); i++) {
                FeatureInformation.Feature feature = built.new Feature();
                feature.setName(JsonPath.read(document, "$.items["+i+"].featurename"));
                // read the handler to enable/disable the feature
                String handler = null;
                try {
                    handler = JsonPath.read(document, "$.items["+i+"].handler");
                } catch (PathNotFoundException e) {
                    // Left null; treated below as a missing handler.
                }
                feature.setHandler(handler);
                // By default enable flag is set to false
                feature.setEnabled(false);
                try {
                    // Check if the feature toggle handler is available and invokes the handler to set the enable flag for the feature object
                    if(handler != null && !handler.isEmpty() && featureToggleHandler != null && featureToggleHandler.containsKey(handler)) {
                        feature.setEnabled(featureToggleHandler.get(handler).handle());
                    } else {
                        throw new ApplicationException(new MessageData("VAL.handlerError"));
                    }
                } catch (ApplicationException e) {
                    LOGGER.error("Operation failed during feature toggle. Setting false to setEnabled() for the Feature"+feature.getName()+" Handler - "+handler+"Exception - "+e);
                }

                // Finally read the urls and set them to the feature object
                ArrayList<String> urllist = JsonPath.read(document,  "$.items["+i+"].urls");
                List<String> urls = new ArrayList<>();
                for(int j=0; j < urllist.size(); j++)
                    urls.add(urllist.get(j));
                feature.setUrls(urls);

                // Once all attributes are set, add the feature entry to the list
                featureList.add(feature);
            }
            // Set the feature information object with the list.
            built.setFeatureList(featureList);
            this.featureInformation = built;
        }

        featureInformation = this.featureInformation;
        return featureInformation;
    }

    /*
     *  Read the feature information from the configured location and return the file contents */
    private String readFeatureInfo(String featureConf) {
        String fileContents = null;

        try {
            // Read as UTF-8; on IOException null is returned and only logged.
            fileContents = Files.toString(new File(featureConf), Charsets.UTF_8);
        } catch (IOException e) {
            MessageData messageData = new MessageData("VAL.featureInfoIOException");
            LOGGER.error(messageData.getMessage(), e.getMessage());
        }
        return fileContents;
    }
}
