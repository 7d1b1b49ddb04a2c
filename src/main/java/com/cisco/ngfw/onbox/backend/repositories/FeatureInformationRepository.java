/*
 * Serves a read-only FeatureInformation that is built on first use. The first getEntity call reads
 * the JSON file named by the featureInformation.location property, and buildFeatureInformation
 * turns each item into a Feature. Each Feature's enabled flag comes from a
 * FeatureCapabilitiesHandler bean looked up by the item's handler name. The result is cached in
 * one field and returned on every later call, and creation is refused.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.handlers.FeatureCapabilitiesHandler;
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

@SuppressWarnings({"squid:S1200"})
public class FeatureInformationRepository extends OperationalEntityRepository<FeatureInformation> {

    @Value("${featureInformation.location}")
    public String featureConf;

    @Autowired
    Map<String, FeatureCapabilitiesHandler> featureCapabilitiesHandler;

    // A cache shared by getEntity and buildFeatureInformation; once it is set, the file is not
    // read again.
    private FeatureInformation featureInformation;

    private static Logger LOGGER = LoggerFactory.getLogger(FeatureInformationRepository.class);

    @Override
    public FeatureInformation createEntity(Class<FeatureInformation> entityClass, FeatureInformation newObject, RepositoryParam param) {
        LOGGER.error("Invalid operation. Attempting create on " + entityClass.getSimpleName());
        // Features come from the file only, so every create call logs an error and throws.
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public FeatureInformation getEntity(String uuid, RepositoryParam<?> param) {

        // If reading fails, readFeatureInfo returns null, nothing is cached and this call returns
        // null, so the next call tries the file again.
        if (featureInformation == null) {
            String fileContents = readFeatureInfo(featureConf);
            if (fileContents != null) {
                featureInformation = buildFeatureInformation(fileContents);
            }
        }

        return featureInformation;
    }

    protected FeatureInformation buildFeatureInformation(String fileContents) {
        // When the cache is already set, it is returned unchanged and the fileContents argument is
        // not parsed.
        if(this.featureInformation == null) {
            FeatureInformation built = new FeatureInformation();
            //Parse the JSON using json-path
            List<FeatureInformation.Feature> featureList = new ArrayList<>();
            Object document = Configuration.defaultConfiguration().jsonProvider().parse(fileContents);
            // This list is used only for its size: the loop count is the number of featurename
            // values found under items, and each index i then reads items[i].
            ArrayList<String> featList = JsonPath.read(document, "$.items..featurename");
            for (int i = 0; i < featList.size(); i++) {
                FeatureInformation.Feature feature = built.new Feature();
                String featureName = JsonPath.read(document, "$.items[" + i + "].featurename");
                feature.setName(featureName);
                String handler = null;
                // A missing handler key leaves handler null instead of failing the whole parse.
                try {
                    handler = JsonPath.read(document, "$.items[" + i + "].handler");
                } catch (PathNotFoundException e) {
                    // Left null; treated below as a missing handler.
                }
                feature.setHandler(handler);
                // The default is disabled and becomes true only when a matching handler runs and
                // returns true. A null, empty or unknown handler, or an ApplicationException from
                // handle(), is logged, and the feature stays disabled.
                feature.setEnabled(false);
                try {
                    if (handler != null && !handler.isEmpty() && featureCapabilitiesHandler != null
                            && featureCapabilitiesHandler.containsKey(handler)) {
                        boolean enabled = featureCapabilitiesHandler.get(handler).handle();
                        feature.setEnabled(enabled);
                    } else {
                        throw new ApplicationException(new MessageData("VAL.handlerError"));
                    }
                } catch (ApplicationException e) {
                    LOGGER.error("Operation failed during feature toggle. Setting false to setEnabled()"
                    + " for the Feature" + feature.getName() + " Handler - " + handler + "Exception - " + e);
                }
                ArrayList<String> urllist = JsonPath.read(document, "$.items[" + i + "].urls");
                List<String> urls = new ArrayList<>();
                // Each URL in the file yields two entries: /policy/x becomes /api/fdm/v6/policy/x
                // and /api/fdm/latest/policy/x, so n URLs give 2n entries.
                for (int j = 0; j < urllist.size(); j++) {
                    urls.add(addApiPrefix(urllist.get(j)));
                    urls.add(addLatestApiPrefix(urllist.get(j)));
                }
                feature.setUrls(urls);
                featureList.add(feature);
            }
            built.setFeatureList(featureList);
            this.featureInformation = built;
        }
        return featureInformation;
    }

    protected String addApiPrefix(String url) {
        return "/api/fdm/v6" + url;
    }

    protected String addLatestApiPrefix(String url) {
        return "/api/fdm/latest" + url;
    }

    private String readFeatureInfo(String featureConf) {
        String fileContents = null;
        try {
            // On IOException the error is logged and null is returned, which getEntity treats as
            // nothing to cache.
            fileContents = Files.toString(new File(featureConf), Charsets.UTF_8);
        } catch (IOException e) {
            MessageData messageData = new MessageData("VAL.featureInfoIOException");
            LOGGER.error(messageData.getMessage(), e.getMessage());
        }
        return fileContents;
    }


}
