/*
 * Access control rule exposed as eoType FirewallRule. It extends the base rule action and logging
 * with user and identity-source matching, application and URL filters, dynamic and time-range
 * objects, intrusion and file policies, and logging options. hasL7Features reads several of these
 * fields to decide whether the rule matches on more than basic traffic attributes. The API can
 * filter these rules by fetchZeroHitCount and urlcategory, and a transient hit count is attached
 * only for responses.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.DeployMetaInfo;
import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServer;
import com.cisco.ngfw.onbox.models.filepolicy.FilePolicy;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;

import org.neo4j.ogm.annotation.Transient;

@EOTypeInfo(eoType = "FirewallRule")
@DeployMetaInfo(requiresFirewallStatusUpdate = true)
@ApiHttpFilterKeys({"fetchZeroHitCount", "urlcategory"})
public class AccessRule extends AccessControlRuleBase implements ExportToSqlite {

    
    // A TreeSet keeps entries in their natural order, so elements must be mutually comparable or
    // adding them throws ClassCastException.
    private SortedSet<TrafficIdentity> identitySources = new TreeSet<>();

    // @Valid runs validation on each user entry when the rule is validated.
    @Valid
    private List<TrafficEntry> users = new LinkedList<>();

    private EmbeddedAppFilter embeddedAppFilter = null;

    @Valid
    private EmbeddedURLFilter urlFilter;

    // Hidden from JSON and null until set. hasL7Features checks it for null.
    @JsonIgnore
    private Set<ISEObject> iseObjs;

    @RequiresLicense(needsThreat = true)
    private IntrusionPolicy intrusionPolicy = null;

    private FilePolicy filePolicy = null;

    // The setter turns a null into false, so after any set call this is never null.
    private Boolean logFiles = false;

    private SyslogServer syslogServer = null;

    // Not written to the graph, and omitted from JSON when unset.
    @Transient
    @JsonInclude(Include.NON_NULL)
    private HitCount hitCount;


    public HitCount getHitCount() {
		return hitCount;
	}

	public void setHitCount(HitCount hitCount) {
		this.hitCount = hitCount;
	}

    // These three sets start empty. hasL7Features calls size() on the two dynamic-object sets
    // without a null check, so their setters need non-null values.
    protected SortedSet<DynamicObject> destinationDynamicObjects = new TreeSet<DynamicObject>();
    protected SortedSet<DynamicObject> sourceDynamicObjects = new TreeSet<DynamicObject>();
    protected SortedSet<TimeRangeObject> timeRangeObjects = new TreeSet<TimeRangeObject>();

    // True as soon as any one listed feature is present: users, identity sources, an app filter,
    // URL categories or objects, ISE objects, an intrusion or file policy, or source or
    // destination dynamic objects. A rule whose only extra is a URL filter with zero categories
    // and zero objects yields false, and adding one URL category makes it true. Time ranges,
    // syslog and file logging are not considered. A set URL filter must return non-null category
    // and object collections.
    public boolean hasL7Features() {
        return (users != null && users.size() > 0) ||
               (identitySources != null && identitySources.size() > 0) ||
                embeddedAppFilter != null ||
               (urlFilter != null && (urlFilter.getUrlCategories().size() > 0 || urlFilter.getUrlObjects().size() > 0)) ||
               (iseObjs != null && iseObjs.size() > 0) ||
               intrusionPolicy != null ||
                filePolicy != null ||
                sourceDynamicObjects.size() > 0 ||
                destinationDynamicObjects.size() > 0;
    }

    public IntrusionPolicy getIntrusionPolicy() {
        return intrusionPolicy;
    }

    public void setIntrusionPolicy(IntrusionPolicy intrusionPolicy) {
        this.intrusionPolicy = intrusionPolicy;
    }

    public SortedSet<TrafficIdentity> getIdentitySources() {
        return identitySources;
    }

    // The parameter is named users, but it replaces identitySources, not the users list.
    public void setIdentitySources(SortedSet<TrafficIdentity> users) {
        this.identitySources = users;
    }

    /**
     * @return the embeddedAppFilter
     */
    public EmbeddedAppFilter getEmbeddedAppFilter() {
        return embeddedAppFilter;
    }

    /**
     * @param embeddedAppFilter
     *            the embeddedAppFilter to set
     */
    public void setEmbeddedAppFilter(EmbeddedAppFilter embeddedAppFilter) {
        this.embeddedAppFilter = embeddedAppFilter;
    }

    /**
     * @return the iseObjs
     */
    public Set<ISEObject> getIseObjs() {
        return iseObjs;
    }

    /**
     * @param iseObjs
     *            the iseObjs to set
     */
    public void setIseObjs(Set<ISEObject> iseObjs) {
        this.iseObjs = iseObjs;
    }

    /**
     * @return the filePolicy
     */
    public FilePolicy getFilePolicy() {
        return filePolicy;
    }

    /**
     * @param filePolicy
     *            the filePolicy to set
     */
    public void setFilePolicy(FilePolicy filePolicy) {
        this.filePolicy = filePolicy;
    }

    /**
     * @return the urlFilter
     */
    public EmbeddedURLFilter getUrlFilter() {
        return urlFilter;
    }

    /**
     * @param urlFilter
     *            the urlFilter to set
     */
    public void setUrlFilter(EmbeddedURLFilter urlFilter) {
        this.urlFilter = urlFilter;
    }

    @Override
    public String toString() {
        // Appends the rule name to the inherited text, separated by one space.
        return super.toString() + " " + getName();
    }

    public Boolean getLogFiles() {
        return logFiles;
    }

    public void setLogFiles(Boolean logFiles) {
        // Normalises null to false, for example setLogFiles(null) stores false.
        this.logFiles = (logFiles != null && logFiles);
    }

    public SyslogServer getSyslogServer() {
        return syslogServer;
    }

    public void setSyslogServer(SyslogServer syslogServer) {
        this.syslogServer = syslogServer;
    }

    public SortedSet<DynamicObject> getDestinationDynamicObjects() {
        return destinationDynamicObjects;
    }

    public void setDestinationDynamicObjects(SortedSet<DynamicObject> destinationDynamicObjects) {
        this.destinationDynamicObjects = destinationDynamicObjects;
    }

    public SortedSet<DynamicObject> getSourceDynamicObjects() {
        return sourceDynamicObjects;
    }

    public void setSourceDynamicObjects(SortedSet<DynamicObject> sourceDynamicObjects) {
        this.sourceDynamicObjects = sourceDynamicObjects;
    }

    public List<TrafficEntry> getUsers() {
        return users;
    }

    public void setUsers(List<TrafficEntry> users) {
        this.users = users;
    }

    // Always true for this type.
    public boolean needsExtraChecks() {
        return true;
    }
    // Time ranges are stored here only; they do not affect hasL7Features.
    public SortedSet<TimeRangeObject> getTimeRangeObjects() {
    	return timeRangeObjects;
    }

    public void setTimeRangeObjects(SortedSet<TimeRangeObject> timeRangeObjects) {
    	this.timeRangeObjects = timeRangeObjects;
    }

}
