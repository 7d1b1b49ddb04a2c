/*
 * A test double for the feature repository. Each getEntity call builds a new FeatureInformation
 * with two fixed features instead of reading and parsing the configured JSON file, so the uuid and
 * param arguments are ignored.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.FeatureInformation;

import java.util.ArrayList;
import java.util.Arrays;

public class FeatureInformationRepositoryMockData extends FeatureInformationRepository {
    @Override
    public FeatureInformation getEntity(String uuid, RepositoryParam<?> param) {
        FeatureInformation featureInfo = new FeatureInformation();

        featureInfo.setFeatureList(new ArrayList<>());
        addFeature(featureInfo, "SSL", true, "enableHandler", "/api/fdm/v6/policy/sslpolicies");
        addFeature(featureInfo, "OpenDNS", true, "enableHandler");

        return featureInfo;
    }

    /**
     * The varargs urls become the feature's URL list, and OpenDNS passes none, so its list is
     * empty. The feature is appended to the list that getEntity creates first.
     */
    private void addFeature(FeatureInformation featureInfo, String name, boolean enabled, String handler,
                            String... urls) {
        FeatureInformation.Feature feature = featureInfo.new Feature();
        feature.setName(name);
        feature.setHandler(handler);
        feature.setEnabled(enabled);
        feature.setUrls(Arrays.asList(urls));
        featureInfo.getFeatureList().add(feature);
    }
}
