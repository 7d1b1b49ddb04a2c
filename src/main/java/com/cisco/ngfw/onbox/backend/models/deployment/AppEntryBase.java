/*
 * Holds the shared fields of an application entry: type, risk, productivity and tag lists, a
 * filter string, a name and a type string, with plain getters and setters. It is abstract, so it
 * is only used through subclasses, which reach the fields directly because they are protected.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import java.util.List;

public abstract class AppEntryBase {
    /**
     * The enum pairs each constant with a lowercase label, "filter" or "app", that getLabel
     * returns. It is protected, so only subclasses and this package can use it.
     */
    protected enum ApplicationEntryType {FILTER("filter"), APP("app");

        private ApplicationEntryType(String label) {
            this.label = label;
        }

        private final String label;

        public String getLabel() {
            return label;
        }
    };

    protected List<ApplicationTypeEOData> types;
    protected List<RiskEOData> risks;
    protected String filter;
    protected String name;
    /**
     * type is a plain String, and setType stores any value. Nothing in this class checks it
     * against the ApplicationEntryType labels.
     */
    protected String type;
    protected List<ProductivityEOData> productivities;
    protected List<ApplicationTagEOData> tags;

    public List<ApplicationTypeEOData> getTypes() {
        return types;
    }

    public void setTypes(List<ApplicationTypeEOData> types) {
        this.types = types;
    }

    public List<RiskEOData> getRisks() {
        return risks;
    }

    public void setRisks(List<RiskEOData> risks) {
        this.risks = risks;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ProductivityEOData> getProductivities() {
        return productivities;
    }

    public void setProductivities(List<ProductivityEOData> productivities) {
        this.productivities = productivities;
    }

    public List<ApplicationTagEOData> getTags() {
        return tags;
    }

    public void setTags(List<ApplicationTagEOData> tags) {
        this.tags = tags;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
