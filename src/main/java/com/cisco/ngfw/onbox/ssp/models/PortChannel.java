/*
 * Maps a port-channel record from SSP REST JSON onto a Java bean, adding to the fields inherited
 * from PortBase. Jackson fills it by property name, and the class-level annotation drops unknown
 * keys. The member-port list is the only field declared here that Jackson also writes back out.
 * Every other field is write-only, so it is read from incoming JSON but left out when the object
 * is serialized. Getters and setters store and return values as given, with no checks or copies.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PortChannel extends PortBase {
    /**
     * The member ports of the channel.
     */
    private List<FabricEthLanPcEp> fabricEthLanPcEp;

    /**
     * Write-only: filled from incoming JSON but never emitted. Name has a getter and no setter, so
     * Jackson sets the private field directly because of this annotation.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String name;

    /**
     * Like name, autoNeg has only a getter, so only Jackson can set it, during deserialization.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String autoNeg;
    
    /**
     * The remaining scalar fields follow the same write-only rule and keep the raw SSP strings,
     * with no parsing into numbers or enums.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String bandwidth;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String cluChassisId;
    
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String clusterName;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String lacpDetach;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String lacpPolicyName;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String operLacpPolicyName;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String spannedCluster;
    
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String descr; 
    
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String lacpMode;
    
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String operSpeed;
    
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String stateQual;
    
    public String getStateQual() {
		return stateQual;
	}

	public void setStateQual(String stateQual) {
		this.stateQual = stateQual;
	}

	public String getOperSpeed() {
		return operSpeed;
	}

	public void setOperSpeed(String operSpeed) {
		this.operSpeed = operSpeed;
	}

	public String getLacpMode() {
		return lacpMode;
	}

	public void setLacpMode(String lacpMode) {
		this.lacpMode = lacpMode;
	}
	
    public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller affect this object; it is null
	 * unless set.
	 */
	public List<FabricEthLanPcEp> getFabricEthLanPcEp() {
		return fabricEthLanPcEp;
	}

	public void setFabricEthLanPcEp(List<FabricEthLanPcEp> fabricEthLanPcEp) {
		this.fabricEthLanPcEp = fabricEthLanPcEp;
	}

    public String getBandwidth() {
        return bandwidth;
    }


    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }


    public String getCluChassisId() {
        return cluChassisId;
    }


    public void setCluChassisId(String cluChassisId) {
        this.cluChassisId = cluChassisId;
    }


    public String getClusterName() {
        return clusterName;
    }


    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }


    public String getLacpDetach() {
        return lacpDetach;
    }


    public void setLacpDetach(String lacpDetach) {
        this.lacpDetach = lacpDetach;
    }


    public String getLacpPolicyName() {
        return lacpPolicyName;
    }


    public void setLacpPolicyName(String lacpPolicyName) {
        this.lacpPolicyName = lacpPolicyName;
    }


    public String getName() {
        return name;
    }

    public String getAutoNeg() {
        return autoNeg;
    }

    public String getOperLacpPolicyName() {
        return operLacpPolicyName;
    }


    public void setOperLacpPolicyName(String operLacpPolicyName) {
        this.operLacpPolicyName = operLacpPolicyName;
    }


    public String getSpannedCluster() {
        return spannedCluster;
    }


    public void setSpannedCluster(String spannedCluster) {
        this.spannedCluster = spannedCluster;
    }

}
