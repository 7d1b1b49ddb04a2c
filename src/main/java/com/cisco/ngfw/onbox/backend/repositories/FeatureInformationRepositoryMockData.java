/*
 * Replaces the file-backed feature lookup with a fixed FeatureInformation. Each call builds a new
 * object holding two enabled features, SSL with one URL and OpenDNS with none, and both name the
 * same handler.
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

        addFeature(featureInfo, "SSL", true, "enableHandler", "/api/fdm/v3/policy/sslpolicies");
        addFeature(featureInfo, "OpenDNS", true, "enableHandler");

        return featureInfo;
    }

    /**
     * The inner-class constructor ties the feature to featureInfo. The urls become a fixed-size
     * list over the varargs array, so a later add on it fails.
     */
    private void addFeature(FeatureInformation featureInfo, String name, boolean enabled, String handler, String... urls) {
        FeatureInformation.Feature feature = featureInfo.new Feature();
        feature.setName(name);
        feature.setHandler(handler);
        feature.setEnabled(enabled);
        feature.setUrls(Arrays.asList(urls));
        featureInfo.getFeatureList().add(feature);
    }
}
