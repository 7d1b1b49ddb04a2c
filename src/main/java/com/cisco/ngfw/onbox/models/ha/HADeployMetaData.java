/*
 * Holds a flat set of values describing a device: versions, package and bundle names, license
 * details, configuration checksums, model and serial data, failover interface names, several
 * feature flags and four name sets. It has one getter and one setter per field and no other logic.
 * Nothing here validates a value or keeps related fields consistent, so a caller that fills an
 * instance must set each related field itself. Setters store the reference they are given,
 * including the four sets, and getters return that same reference, so a change made on either side
 * shows up on the other.
 */
package com.cisco.ngfw.onbox.models.ha;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;

import java.util.Set;

@ApiViewerIgnore
public class HADeployMetaData {

    /**
     * Version, package and name fields are free-form strings with no format check; each stays null
     * until its setter is called.
     */
    private String softwareVersion;
    private String sruVersion;
    private String lspPackageName;
    private String sruBundleFilename;
    /**
     * The last and next config checksums are two independent strings; nothing in this class
     * compares them or copies one into the other.
     */
    private String lastDeployedConfigChecksum;
    private String nextDeployedConfigChecksum;
    private String licenseMode;
    private String performanceTier;
    private String plrLicenseState;
    /**
     * Boxed Boolean, unlike the other flags, so it is null until set and a reader can tell unset
     * from false; unboxing that null into a boolean throws NullPointerException.
     */
    private Boolean licenseExportControl;
    private String vdbVersion;
    private String geoDBVersion;
    private String siNetworkAndUrlChecksum;
    private String siDnsChecksum;
    private String modelNumberAndId;
    /**
     * Primitive count that starts at 0. It is not derived from
     * presentPhysicalInterfaceHardwareNames, so the two can disagree unless the caller sets both.
     */
    private int physicalInterfacesCount;
    /**
     * Failover interface names are plain strings. Whether each one is an EtherChannel is held in
     * its own flag further down, and its member names in the matching set.
     */
    private String failoverInterface;
    private String statefulFailoverInterface;
    private String transactionId;
    /**
     * Primitive flags default to false, so an instance whose setters were never called reports
     * each of these as false.
     */
    private boolean isLinaOnlyDeployment;
    private boolean isLinaOnlyHasSnortObjects;
    private boolean defenseOrchestratorEnabled;
    private boolean telemetryEnabled;
    private boolean eventToCloudEnabled;
    private String chassisSerialNumber;
    private boolean isFailoverIntfAnEtherchannelIntf;
    private boolean isStateFailoverIntfAnEtherchannelIntf;
    private String cloudRegion;
    /**
     * An explicit null is the same value the field would get by default, so this initializer
     * changes nothing.
     */
    private String snortVersion = null;
    /**
     * The sets start as null, not empty, so a reader must check for null before iterating.
     */
    private Set<String> firepowerAnalyticsCenterHosts;
    private Set<String> presentPhysicalInterfaceHardwareNames;
    private Set<String> failoverEtherChannelMemIntfHardwareNames;
    private Set<String> statefulFailoverEtherChannelMemIntfHardwareNames;

    public String getChassisSerialNumber() {
        return chassisSerialNumber;
    }

    public String getGeoDBVersion() {
        return geoDBVersion;
    }

    public void setGeoDBVersion(String geoDBVersion) {
        this.geoDBVersion = geoDBVersion;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getSruVersion() {
        return sruVersion;
    }

    public void setSruVersion(String sruVersion) {
        this.sruVersion = sruVersion;
    }

    public String getLspPackageName() {
        return lspPackageName;
    }

    public void setLspPackageName(String lspPackageName) {
        this.lspPackageName = lspPackageName;
    }

    public String getSruBundleFilename() {
        return sruBundleFilename;
    }

    public void setSruBundleFilename(String sruBundleFilename) {
        this.sruBundleFilename = sruBundleFilename;
    }

    public String getLicenseMode() {
        return licenseMode;
    }

    public void setLicenseMode(String licenseMode) {
        this.licenseMode = licenseMode;
    }

    public String getPerformanceTier() {
        return performanceTier;
    }

    public void setPerformanceTier(String performanceTier) {
        this.performanceTier = performanceTier;
    }

    public Boolean getLicenseExportControl() {
        return licenseExportControl;
    }

    public void setLicenseExportControl(Boolean licenseExportControl) {
        this.licenseExportControl = licenseExportControl;
    }

    public String getCloudRegion() {
        return cloudRegion;
    }

    public void setCloudRegion(String cloudRegion) {
        this.cloudRegion = cloudRegion;
    }

    public String getVdbVersion() {
        return vdbVersion;
    }

    public void setVdbVersion(String vdbVersion) {
        this.vdbVersion = vdbVersion;
    }

    public String getSiNetworkAndUrlChecksum() {
        return siNetworkAndUrlChecksum;
    }

    public void setSiNetworkAndUrlChecksum(String siNetworkAndUrlChecksum) {
        this.siNetworkAndUrlChecksum = siNetworkAndUrlChecksum;
    }

    public String getSiDnsChecksum() {
        return siDnsChecksum;
    }

    public void setSiDnsChecksum(String siDnsChecksum) {
        this.siDnsChecksum = siDnsChecksum;
    }

    public String getModelNumberAndId() {
        return modelNumberAndId;
    }

    public void setModelNumberAndId(String modelNumberAndId) {
        this.modelNumberAndId = modelNumberAndId;
    }

    /**
     * The setter accepts any int, including negative values.
     */
    public int getPhysicalInterfacesCount() {
        return physicalInterfacesCount;
    }

    public void setChassisSerialNumber(String chassisSerialNumber) {
        this.chassisSerialNumber = chassisSerialNumber;
    }

    public void setPhysicalInterfacesCount(int physicalInterfacesCount) {
        this.physicalInterfacesCount = physicalInterfacesCount;
    }

    public String getLastDeployedConfigChecksum() {
        return lastDeployedConfigChecksum;
    }

    public void setLastDeployedConfigChecksum(String lastDeployedConfigChecksum) {
        this.lastDeployedConfigChecksum = lastDeployedConfigChecksum;
    }

    public String getFailoverInterface() {
        return failoverInterface;
    }

    public void setFailoverInterface(String failoverInterface) {
        this.failoverInterface = failoverInterface;
    }

    public String getStatefulFailoverInterface() {
        return statefulFailoverInterface;
    }

    public void setStatefulFailoverInterface(String statefulFailoverInterface) {
        this.statefulFailoverInterface = statefulFailoverInterface;
    }

    public String getNextDeployedConfigChecksum() {
        return nextDeployedConfigChecksum;
    }

    public void setNextDeployedConfigChecksum(String nextDeployedConfigChecksum) {
        this.nextDeployedConfigChecksum = nextDeployedConfigChecksum;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Under JavaBeans naming, these accessors expose the property as linaOnlyDeployment, without
     * the field's "is" prefix; the same holds for the other "is" fields.
     */
    public boolean isLinaOnlyDeployment() {
        return isLinaOnlyDeployment;
    }

    public void setLinaOnlyDeployment(boolean linaOnlyDeployment) {
        isLinaOnlyDeployment = linaOnlyDeployment;
    }

    public boolean isLinaOnlyHasSnortObjects() {
        return isLinaOnlyHasSnortObjects;
    }

    public void setLinaOnlyHasSnortObjects(boolean linaOnlyHasSnortObjects) {
        isLinaOnlyHasSnortObjects = linaOnlyHasSnortObjects;
    }

    public Set<String> getPresentPhysicalInterfaceHardwareNames() {
        return presentPhysicalInterfaceHardwareNames;
    }

    /**
     * Stores the caller's set itself, so later changes to that set also change what this object
     * reports.
     */
    public void setPresentPhysicalInterfaceHardwareNames(Set<String> presentPhysicalInterfaceHardwareNames) {
        this.presentPhysicalInterfaceHardwareNames = presentPhysicalInterfaceHardwareNames;
    }

    /**
     * These member names are independent of isFailoverIntfAnEtherchannelIntf; a non-null set can
     * exist while that flag is false.
     */
    public Set<String> getFailoverEtherChannelMemIntfHardwareNames() {
        return failoverEtherChannelMemIntfHardwareNames;
    }

    public void setFailoverEtherChannelMemIntfHardwareNames(Set<String> failoverEtherChannelMemIntfHardwareNames) {
        this.failoverEtherChannelMemIntfHardwareNames = failoverEtherChannelMemIntfHardwareNames;
    }

    public Set<String> getStatefulFailoverEtherChannelMemIntfHardwareNames() {
        return statefulFailoverEtherChannelMemIntfHardwareNames;
    }

    public void setStatefulFailoverEtherChannelMemIntfHardwareNames(Set<String> statefulFailoverEtherChannelMemIntfHardwareNames) {
        this.statefulFailoverEtherChannelMemIntfHardwareNames = statefulFailoverEtherChannelMemIntfHardwareNames;
    }

    public boolean isFailoverIntfAnEtherchannelIntf() {
        return isFailoverIntfAnEtherchannelIntf;
    }

    public void setFailoverIntfAnEtherchannelIntf(boolean failoverIntfAnEtherchannelIntf) {
        isFailoverIntfAnEtherchannelIntf = failoverIntfAnEtherchannelIntf;
    }

    /**
     * These accessors say StateFailover, while the matching interface and member-set accessors say
     * StatefulFailover; callers must use the exact names.
     */
    public boolean isStateFailoverIntfAnEtherchannelIntf() {
        return isStateFailoverIntfAnEtherchannelIntf;
    }

    public void setStateFailoverIntfAnEtherchannelIntf(boolean stateFailoverIntfAnEtherchannelIntf) {
        isStateFailoverIntfAnEtherchannelIntf = stateFailoverIntfAnEtherchannelIntf;
    }

    public String getPlrLicenseState() {
        return plrLicenseState;
    }

    public void setPlrLicenseState(String plrLicenseState) {
        this.plrLicenseState = plrLicenseState;
    }

    public String getSnortVersion() {
        return snortVersion;
    }

    public void setSnortVersion(String snortVersion) {
        this.snortVersion = snortVersion;
    }

    public Set<String> getFirepowerAnalyticsCenterHosts() {
        return firepowerAnalyticsCenterHosts;
    }

    public void setFirepowerAnalyticsCenterHosts(Set<String> firepowerAnalyticsCenterHosts) {
        this.firepowerAnalyticsCenterHosts = firepowerAnalyticsCenterHosts;
    }

    public boolean isDefenseOrchestratorEnabled() {
        return defenseOrchestratorEnabled;
    }

    public void setDefenseOrchestratorEnabled(boolean defenseOrchestratorEnabled) {
        this.defenseOrchestratorEnabled = defenseOrchestratorEnabled;
    }

    public boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    public void setTelemetryEnabled(boolean telemetryEnabled) {
        this.telemetryEnabled = telemetryEnabled;
    }

    public boolean isEventToCloudEnabled() {
        return eventToCloudEnabled;
    }

    public void setEventToCloudEnabled(boolean eventToCloudEnabled) {
        this.eventToCloudEnabled = eventToCloudEnabled;
    }
}
