/*
 * A map from feature name to Feature. Each Feature holds a fixed name and urls, plus two
 * capability collections set later; the AttributeCapability subtypes are written with their type
 * property.
 */
package com.cisco.ngfw.onbox.models;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The features available on this platform, keyed by feature name, as written to the feature
 * capabilities file.
 */
public class FeatureCapabilities {

    /**
     * Null until set; the setter keeps the caller's map as given.
     */
    private Map<String, Feature> featureMap;

    public Map<String, Feature> getFeatureMap() {
        return featureMap;
    }

    public void setFeatureMap(Map<String, Feature> featureMap) {
        this.featureMap = featureMap;
    }

    /**
     * A feature: its name, its urls and what the platform allows for it.
     */
    public static class Feature {

        /**
         * Name and urls are final, so a Feature is made with them and only the capabilities change
         * afterwards.
         */
        private final String name;

        private final Set<String> urls;

        /**
         * A flat list, unlike the map below, which is keyed by attribute name; both are null until
         * set.
         */
        private List<AttributeCapability> apiConstraints;

        private Map<String, List<AttributeCapability>> attributeCapabilities;

        public Feature(String name, Set<String> urls) {
            this.name = name;
            this.urls = urls;
        }

        public String getName() {
            return name;
        }

        public Set<String> getUrls() {
            return urls;
        }

        public List<AttributeCapability> getApiConstraints() {
            return apiConstraints;
        }

        public void setApiConstraints(List<AttributeCapability> apiConstraints) {
            this.apiConstraints = apiConstraints;
        }

        public Map<String, List<AttributeCapability>> getAttributeCapabilities() {
            return attributeCapabilities;
        }

        public void setAttributeCapabilities(Map<String, List<AttributeCapability>> attributeCapabilities) {
            this.attributeCapabilities = attributeCapabilities;
        }
    }
}
