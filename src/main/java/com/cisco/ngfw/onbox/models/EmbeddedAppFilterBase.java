package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Base class for embedded application filters. It does not define an application
 * filters field; the subclass EmbeddedAppFilter is the one with application
 * filters as one of its fields.
 */
public class EmbeddedAppFilterBase extends NestedEntity implements DbEntityReference {
    /**
     * Serialized as "conditions" in JSON, not under the field name.
     */
    @JsonProperty("conditions")
    protected List<ApplicationFilterCondition> applicationFilterConditions = new ArrayList<>();
    /**
     * TreeSet requires Application to be comparable.
     */
    protected SortedSet<Application> applications = new TreeSet<>();

    public List<ApplicationFilterCondition> getApplicationFilterConditions() {
        return applicationFilterConditions;
    }

    public void setApplicationFilterConditions(List<ApplicationFilterCondition> conditions) {
        this.applicationFilterConditions = conditions;
    }

    public SortedSet<Application> getApplications() {
        return applications;
    }

    public void setApplications(SortedSet<Application> applications) {
        this.applications = applications;
    }

    /**
     * True when both collections are null or empty; subclasses that add collections must override
     * this to include them.
     */
    public boolean allFieldsEmpty() {
        return (applications == null || applications.size() == 0)
                && (applicationFilterConditions == null || applicationFilterConditions.size() == 0);
    }
}
