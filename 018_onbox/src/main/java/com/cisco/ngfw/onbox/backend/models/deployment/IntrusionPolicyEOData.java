/*
 * Holds the fields of one intrusion policy as SqliteObjectData, filled by Jackson through the
 * annotated constructor from name, pdlUuid, layerUuid and inspectionMode. The constructor marks
 * the policy up to date, copies the mode's integer and stores pdlUuid twice: as PDL_uuid and
 * inside a PDLRef with a newly generated revision. Plain getters and setters expose each field
 * afterwards.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.enums.IntrusionInspectionMode;
import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class IntrusionPolicyEOData implements SqliteObjectData{
	private String uptodate;
	private String desc;
	/**
	 * The only constructor always overwrites this default with the inspection mode's value.
	 */
	private int mode=1;
	private String PDL_uuid;
	private List<String> layers;
	/**
	 * Pairs a PDL uuid with a revision string; as a non-static inner class, each instance belongs
	 * to an enclosing IntrusionPolicyEOData.
	 */
	class PDLRef {
		public PDLRef(String revision, String pdlUuid) {
			setUuid(pdlUuid);
			setRevision(revision);
		}
		private String uuid;
		public String getUuid() {
			return uuid;
		}
		public void setUuid(String uuid) {
			this.uuid = uuid;
		}
		public String getRevision() {
			return revision;
		}
		public void setRevision(String revision) {
			this.revision = revision;
		}
		private String revision;
	}
	public String getUptodate() {
		return uptodate;
	}
	public void setUptodate(String newUptodate) {
		uptodate = newUptodate;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String newDesc) {
		desc = newDesc;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int newMode) {
		mode = newMode;
	}
	/**
	 * Fixes the JSON key as PDL_uuid rather than a name derived from the getter.
	 */
	@JsonProperty("PDL_uuid")
	public String getPDL_uuid() {
		return PDL_uuid;
	}
	public void setPDL_uuid(String PDL_uuid) {
		this.PDL_uuid = PDL_uuid;
	}
	public List<String> getLayers() {
		return layers;
	}
	public void setLayers(List<String> newLayers) {
		layers = newLayers;
	}
	@JsonProperty("PDLRef")
	public PDLRef getPDLRef() {
		return PDLRef;
	}
	public void setPDLRef(PDLRef pDLRef) {
		PDLRef = pDLRef;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * The field shares its name with the PDLRef type; in the getter and setter, PDLRef refers to
	 * this field.
	 */
	private PDLRef PDLRef;
	private String name;
	/**
	 * JSON input uses pdlUuid and layerUuid, while output uses PDL_uuid and layers. A null
	 * inspectionMode throws NullPointerException at getMode.
	 */
	@JsonCreator
	public IntrusionPolicyEOData (@JsonProperty("name") String name, @JsonProperty("pdlUuid") String pdlUuid,
			@JsonProperty("layerUuid") String layerUuid, @JsonProperty("inspectionMode") IntrusionInspectionMode inspectionMode){
		// Each construction gets a fresh revision from UUIDUtils.generateVersion.
		this.PDLRef = new PDLRef(UUIDUtils.generateVersion(),pdlUuid);
		setPDL_uuid(pdlUuid);
		this.setName(name);
		this.setMode(inspectionMode.getMode());
		this.uptodate = "true";
		// Starts the list with exactly one entry, so layerUuid "L1" gives ["L1"]. A null layerUuid
		// is added as a null entry.
		this.layers = new ArrayList<String>(1);
		layers.add(layerUuid);
	}
}
