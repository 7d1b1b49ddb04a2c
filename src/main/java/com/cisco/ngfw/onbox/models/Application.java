/*
 * Persisted application record carrying tag, category and type sets plus productivity and risk
 * ranks and a deprecated flag. Ranks are stored as rank objects but read and written as integers
 * through fromInt and the rank getters. isSame compares two records by content using id sets built
 * by getTagIds and getCategoryIds, and checkForSSLTag looks for one specific tag id. Several
 * internal properties are excluded from JSON by the class annotation.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import org.neo4j.ogm.annotation.Index;

/**
 * A class to represent the Application that matches the application filter passed in API and
 * AppId.
 */
@JsonIgnoreProperties(value = {
    "version", "appDescription", "nodeId", "SSL_TAG_ID"})
@ApiHttpFilterKeys({"risks", "productivities", "types", "tags", "categories", "name", "includedeprecated"})
public class Application extends ApplicationBase implements DbEntityReference {

    // Tag id that checkForSSLTag looks for; it is listed in the ignored JSON properties.
    private static final long SSL_TAG_ID = 8;

    private Set<ApplicationTag> tags = new HashSet<>();
    private Set<ApplicationCategory> categories = new HashSet<>();

    @JsonProperty(value = "applicationTypes")
    private Set<ApplicationType> types = new HashSet<>();

    // Both ranks start from fromInt(0), so a new record has the rank for 0 rather than null.
    @JsonProperty(value = "productivity")
    private ProductivityRank productivityIndex = ProductivityRank.fromInt(0);

    @JsonProperty(value = "risk")
    private RiskRank riskIndex = RiskRank.fromInt(0);

    @Index
    private Boolean deprecated = false;

    // Stores the passed sets themselves, not copies; getTagIds and getCategoryIds iterate them, so
    // they expect non-null sets.
    public Application(Long appId, String appName, String appDescription,
            Set<ApplicationTag> tags, Set<ApplicationCategory> categories,
            Set<ApplicationType> types, ProductivityRank productivityIndex, RiskRank riskIndex,
            Boolean deprecated) {
        super();
        this.appId = appId;
        this.name = appName;
        this.description = appDescription;
        this.tags = tags;
        this.categories = categories;
        this.types = types;
        this.productivityIndex = productivityIndex;
        this.riskIndex = riskIndex;
        this.deprecated = deprecated;
    }

    public Application() {
        super();
    }

    /**
     * Checks whether the other object is an application with the same app id, name, tags,
     * categories, productivityIndex, riskIndex and deprecated status.
     */
    public boolean isSame(Object obj) {

        if (obj == null || !(obj instanceof Application)) {
            return false;
        }

        Application app = (Application) obj;

        // appId and name are compared with equals, so this record needs both non-null; the ranks
        // and the deprecated flag are compared by reference.
        if (appId.equals(app.appId) == false || name.equals(app.name) == false
                || getTagIds().equals(app.getTagIds()) == false
                || productivityIndex != app.productivityIndex || riskIndex != app.riskIndex
                || deprecated != app.deprecated) {
            return false;
        }

        // Category difference is checked in both directions; tag difference in one direction only,
        // from the other object's ids to this one's.
        Sets.SetView<Long> categoryDiff = Sets.symmetricDifference(app.getCategoryIds(), this.getCategoryIds());
        Sets.SetView<Long> tagsDiff = Sets.difference(app.getTagIds(), this.getTagIds());

        if (categoryDiff.size() != 0 || tagsDiff.size() != 0) {
            return false;
        }

        return true;
    }

    // Builds a fresh set on each call from every tag's id, so tags sharing an id collapse into one
    // entry.
    public Set<Long> getTagIds() {
        Set<Long> tagIds = new HashSet<>();

        for (ApplicationTag tag : tags) {
            tagIds.add(tag.getAppId());
        }

        return tagIds;
    }

    public Set<Long> getCategoryIds() {
        Set<Long> categoryIds = new HashSet<>();

        for (ApplicationCategory category : categories) {
            categoryIds.add(category.getAppId());
        }

        return categoryIds;
    }

    // Long.equals receives 8 boxed as Long, so matching is by value; a null tag set returns false.
    public boolean checkForSSLTag() {
        if (tags != null) {
            for (ApplicationTag t : tags) {
                if (t.getAppId().equals(SSL_TAG_ID)) {
                    return true;
                }
            }
        }
        return false;
    }

    public Integer getProductivityIndex() {
        return productivityIndex.getProductivity();
    }

    // Converts the integer through fromInt; getProductivityIndex maps back through the rank's
    // getProductivity.
    public void setProductivityIndex(Integer index) {
        this.productivityIndex = ProductivityRank.fromInt(index);
    }

    public void setRiskIndex(Integer index) {
        this.riskIndex = RiskRank.fromInt(index);
    }

    public Integer getRiskIndex() {
        return riskIndex.getRisk();
    }

    public Boolean getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(Boolean deprecated) {
        this.deprecated = deprecated;
    }

    public Set<ApplicationTag> getTags() {
        return tags;
    }

    public void setTags(Set<ApplicationTag> tags) {
        this.tags = tags;
    }

    public Set<ApplicationCategory> getCategories() {
        return categories;
    }

    public void setCategories(Set<ApplicationCategory> categories) {
        this.categories = categories;
    }

    public Set<ApplicationType> getTypes() {
        return types;
    }

    public void setTypes(Set<ApplicationType> types) {
        this.types = types;
    }

    public static long getSslTagId() {
        return SSL_TAG_ID;
    }
}
