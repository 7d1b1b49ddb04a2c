/*
 * Persisted application filter holding a list of conditions, exposed in JSON as "conditions", and
 * a sorted set of matching applications. A system-defined flag, false by default, decides
 * editability through userEditable, and the name must be non-null and free of semicolons.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Application Filter Entity.
 */
@EOTypeInfo(eoType= "ApplicationFilter")
public class ApplicationFilter  extends ConfigEntity  implements DbEntityReference, ExportToSqlite {

    @JsonDeserialize
    @JsonProperty(value = "conditions")
    private List<ApplicationFilterCondition> applicationFilterConditions =
        new ArrayList<ApplicationFilterCondition>();

    /**
     * TreeSet uses natural ordering, so every Application added must be mutually comparable or
     * insertion throws ClassCastException.
     */
    private SortedSet<Application> applications = new TreeSet<Application>() ;

    private Boolean isSystemDefined = Boolean.FALSE;


    public ApplicationFilter() {
        super();
    }

    /**
     * Unboxes isSystemDefined, so the flag must be non-null; system-defined filters report false.
     */
    public boolean userEditable() {
        return !isSystemDefined;
    }

    @Override
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return name;
    }

    public List<ApplicationFilterCondition> getApplicationFilterConditions() {
        return applicationFilterConditions;
    }

    public void setApplicationFilterConditions(
        List<ApplicationFilterCondition> conditions) {
        this.applicationFilterConditions = conditions;
    }

    public SortedSet<Application> getApplications() {
        return applications;
    }

    public void setApplications(SortedSet<Application> applications) {
        this.applications = applications;
    }

    public Boolean getIsSystemDefined() {
        return isSystemDefined;
    }

    public void setIsSystemDefined(Boolean isSystemDefined) {
        this.isSystemDefined = isSystemDefined;
    }
}
