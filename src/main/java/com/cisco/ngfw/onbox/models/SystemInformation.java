/*
 * Collects operational facts about the device as a plain bean filled through setters and read
 * through getters: addresses, software and content versions, platform identity, clock and uptime.
 * During JSON processing, JsonIgnoreProperties trims the nested version objects so their version,
 * kind and uuid properties are left out. Beside the fixed fields, a map holds further objects from
 * system information providers, keyed by JSON key. ofType searches that map by class, and
 * getSystemInformationMap exposes the same map so callers can fill it.
 */
package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/*
* This class shows the system information, including version numbers
* */
public class SystemInformation extends OperationalEntity {

    private String ipv4;
    private String ipv6;
    private String softwareVersion;
    /**
     * These instance fields are compile-time constant strings, which lets the JsonIgnoreProperties
     * annotations below use them as attribute values.
     */
    private final String UUID = "uuid";
    private final String KIND = "kind";
    /**
     * Jackson ignores the listed properties of the nested object for this field only, both when
     * writing and when reading it. The same list is repeated for the SRU, Snort and database
     * fields.
     */
    @JsonIgnoreProperties({ "version", KIND, UUID })
    private VDBVersion vdbVersion;
    @JsonIgnoreProperties({ "version", KIND, UUID })
    private SRUVersion sruVersion;
    @JsonIgnoreProperties({ "version", KIND, UUID })
    private SnortVersion snortVersion;
    @JsonIgnoreProperties({ "version", KIND, UUID })
    private DatabaseInfo databaseInfo;
    private String platformModel;
    private Long currentTime;
    private String serialNumber;
    /**
     * Besides the shared list, countryCodeMapVersion is also dropped from the geolocation object.
     */
    @JsonIgnoreProperties({ "countryCodeMapVersion", "version", KIND, UUID })
    private GeolocationVersion geolocationVersion;
    /**
     * Only version is dropped here, so the feeds object keeps its kind and uuid properties.
     */
    @JsonIgnoreProperties("version")
    private SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo;

    private String modelId;
    private String modelNumber;
    private String applianceUuid;
    private String managementInterfaceName;
    private Long systemUptime;

    public String getIpv4() {
        return ipv4;
    }

    public String getIpv6() {
        return ipv6;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public VDBVersion getVdbVersion() {
        return vdbVersion;
    }

    public SnortVersion getSnortVersion() {
        return snortVersion;
    }

    public DatabaseInfo getDatabaseInfo() {
        return databaseInfo;
    }

    public SRUVersion getSruVersion() {
        return sruVersion;
    }

    public String getPlatformModel() {
        return platformModel;
    }

    public Long getCurrentTime() {
        return currentTime;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public GeolocationVersion getGeolocationVersion() {
        return geolocationVersion;
    }

    public String getModelId() {
        return modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getApplianceUuid() {
        return applianceUuid;
    }

    public String getManagementInterfaceName()
    {
        return this.managementInterfaceName;
    }

    public void setManagementInterfaceName( String newName )
    {
        this.managementInterfaceName = newName;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setVdbVersion(VDBVersion vdbVersion) {
        this.vdbVersion = vdbVersion;
    }

    public void setSruVersion(SRUVersion sruVersion) {
        this.sruVersion = sruVersion;
    }

    public void setSnortVersion(SnortVersion snortVersion) {
        this.snortVersion = snortVersion;
    }

    public void setDatabaseInfo(DatabaseInfo databaseInfo) {
        this.databaseInfo = databaseInfo;
    }

    public void setPlatformModel(String platformModel) {
        this.platformModel = platformModel;
    }

    public void setCurrentTime(Long currentTime) {
        this.currentTime = currentTime;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setGeolocationVersion(GeolocationVersion geolocationVersion) {
        this.geolocationVersion = geolocationVersion;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setApplianceUuid(String applianceUuid) { this.applianceUuid = applianceUuid; }

    public Long getSystemUptime() {
        return systemUptime;
    }

    public void setSystemUptime(Long systemUptime) {
        this.systemUptime = systemUptime;
    }

    public SecurityIntelligenceFeedsInfo getSecurityIntelligenceFeedsInfo() {
        return securityIntelligenceFeedsInfo;
    }

    public void setSecurityIntelligenceFeedsInfo(SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo) {
        this.securityIntelligenceFeedsInfo = securityIntelligenceFeedsInfo;
    }

    /**
     * The objects the system information providers give, keyed by their JSON key.
     */
    private Map<String, IdEntity> systemInformationMap = new HashMap<>();

    /**
     * The first provided object of the given type, if any.
     */
    public <T extends IdEntity> Optional<T> ofType(Class<T> clazz) {
        // Scans the map values and returns the first one that is an instance of clazz, cast to
        // that type. An empty map or no match gives Optional.empty. HashMap iteration order is
        // unspecified, so if two values share a type, either one may be returned.
        return systemInformationMap.values().stream()
                .filter(clazz::isInstance)
                .findFirst()
                .map(clazz::cast);
    }

    /**
     * Returns the live map rather than a copy, so entries that callers put here are what ofType
     * later searches.
     */
    public Map<String, IdEntity> getSystemInformationMap() {
        return systemInformationMap;
    }
}
