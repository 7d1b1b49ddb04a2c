/*
 * Holds a device's system information (addresses, software, platform and ASA versions, model
 * identifiers, time values, the hotfix list and the patch history) for JSON output. Every field is
 * a plain property with a getter and setter, so the class only carries values filled in elsewhere.
 * The class annotations select a system-information JSON view that unwraps properties and uses the
 * mixin that drops id and type. Field-level Jackson annotations then trim what each hotfix entry
 * shows and limit two chassis fields to one platform view.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.Platform;
import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.annotations.SystemInformationJsonViewRepresentation;
import com.cisco.ngfw.onbox.mixins.FTDSystemInformationObjectPropertyViewMixin;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.ArrayList;
import java.util.List;

@SystemInformationJsonViewRepresentation(unwrapProperties=true, mixinType=FTDSystemInformationObjectPropertyViewMixin.class)
@ApiViewerIgnore
public class FTDSystemInformation extends OperationalEntity {

    private String ipv4;

    private String ipv6;

    private String softwareVersion;

    /**
     * Hides these three attributes of every HotFixInfo in this list when serialized. HotFixInfo's
     * own class annotation already hides id, so each entry is written with only its remaining
     * properties, such as name and patchOverlap.
     */
    @JsonIgnoreProperties({"version", "type", "uuid"})
    private List<HotFixInfo> hotFixes = new ArrayList<>();

    /**
     * Holds one string per history entry, in the form produced by PatchHistoryUtils, which adds
     * UNKNOWN for lines it cannot classify.
     */
    private List<String> patchHistory = new ArrayList<>();

    private String platformModel;

    /**
     * A boxed Long, so the value stays null and is written as null when it was never set.
     */
    private Long currentTime;

    private String modelId;

    private String modelNumber;

    private String applianceUuid;

    private String managementInterfaceName;

    private Long systemUptime;

    /**
     * Serialized only when the active Jackson view is Platform.MIO or a subclass of it, or when no
     * view is active.
     */
    @JsonView(Platform.MIO.class)
    private String chassisSerialNumber = null;

    @JsonView(Platform.MIO.class)
    private String fxosVersion;

    /**
     * Has no JsonView annotation, so unlike the two fields above it is written under any view.
     */
    private String asaVersion = null;

    public List<HotFixInfo> getHotFixes() {
        return hotFixes;
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list show up here.
     */
    public void setHotFixes(List<HotFixInfo> hotFixes) {
        this.hotFixes = hotFixes;
    }

    public List<String> getPatchHistory() {
        return patchHistory;
    }

    public void setPatchHistory(List<String> patchHistory) {
        this.patchHistory = patchHistory;
    }

    public String getIpv6() {
        return ipv6;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getPlatformModel() {
        return platformModel;
    }

    public void setPlatformModel(String platformModel) {
        this.platformModel = platformModel;
    }

    public Long getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Long currentTime) {
        this.currentTime = currentTime;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public String getApplianceUuid() {
        return applianceUuid;
    }

    public void setApplianceUuid(String applianceUuid) {
        this.applianceUuid = applianceUuid;
    }

    public String getManagementInterfaceName() {
        return managementInterfaceName;
    }

    public void setManagementInterfaceName(String managementInterfaceName) {
        this.managementInterfaceName = managementInterfaceName;
    }
	
	public Long getSystemUptime() {
		return systemUptime;
	}
	
	public void setSystemUptime(Long systemUptime) {
		this.systemUptime = systemUptime;
	}

	public String getChassisSerialNumber() {
		return chassisSerialNumber;
	}

	public void setChassisSerialNumber(String chassisSerialNumber) {
		this.chassisSerialNumber = chassisSerialNumber;
	}

	public String getFxosVersion() {
		return fxosVersion;
	}

	public void setFxosVersion(String fxosVersion) {
		this.fxosVersion = fxosVersion;
	}
    
    public String getIpv4() {
        return ipv4;
    }

    public void setIpv4(String ipv4) {
        this.ipv4 = ipv4;
    }
    
    public String getAsaVersion() {
        return asaVersion;
    }

    public void setAsaVersion(String asaVersion) {
        this.asaVersion = asaVersion;
    }
}
