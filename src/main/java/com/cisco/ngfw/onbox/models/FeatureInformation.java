/*
 * An operational entity carrying a list of features, each with a name, a handler name, an enabled
 * flag and its urls.
 */
package com.cisco.ngfw.onbox.models;

import java.util.List;

/**
 * The features of the device, each with the handler that tells whether it is enabled and the urls
 * it serves.
 */
public class FeatureInformation extends OperationalEntity {

    private List<Feature> featureList;

    public List<Feature> getFeatureList() {
        return featureList;
    }

    public void setFeatureList(List<Feature> featureList) {
        this.featureList = featureList;
    }

    /**
     * Not static, so each Feature belongs to an enclosing FeatureInformation and is made through
     * one, as in info.new Feature().
     */
    public class Feature {

        private String name;

        /**
         * The handler is held only by its name.
         */
        private String handler;

        /**
         * False until set.
         */
        private boolean enabled;

        /**
         * The urls form a list here, so their order is kept and repeats are allowed.
         */
        private List<String> urls;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHandler() {
            return handler;
        }

        public void setHandler(String handler) {
            this.handler = handler;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public List<String> getUrls() {
            return urls;
        }

        public void setUrls(List<String> urls) {
            this.urls = urls;
        }
    }
}
