/*
 * Holds intrusion policy data that Jackson maps to and from JSON, built from a name, a PDL uuid
 * and one layer uuid. The constructor derives a nested PDL reference that pairs that uuid with a
 * generated revision. It also marks the record up to date and starts the layer list with the
 * single given layer. @JsonProperty on the getters exposes the uuid and the reference under the
 * keys PDL_uuid and PDLRef.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.utils.UUIDUtils;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class IntrusionPolicyEOData implements SqliteObjectData {
    private String uptodate;
    private PDLRef pdlRef;
    private String desc;
    /**
     * Defaults to 1 unless setMode replaces it; the constructor does not set it.
     */
    private int mode = 1;
    private String pdl_uuid;
    private String name;
    private List<String> layers;

    @JsonCreator
    public IntrusionPolicyEOData(
            @JsonProperty("name") String name,
            @JsonProperty("pdlUuid") String pdlUuid,
            @JsonProperty("layerUuid") String layerUuid
    ) {
        // The revision comes from UUIDUtils.generateVersion, not from the JSON input; only the
        // uuid is shared with PDL_uuid.
        pdlRef = new PDLRef(UUIDUtils.generateVersion(), pdlUuid);
        setPDL_uuid(pdlUuid);
        setName(name);
        // Stored as the string "true", not as a boolean, and serialized that way through its
        // String getter.
        uptodate = "true";
        layers = new ArrayList<>(1);
        layers.add(layerUuid);
    }

    public String getUptodate() {
        return uptodate;
    }

    public void setUptodate(String uptodate) {
        this.uptodate = uptodate;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String newDesc) {
        this.desc = newDesc;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int newMode) {
        this.mode = newMode;
    }

    @JsonProperty("PDL_uuid")
    public String getPDL_uuid() {
        return pdl_uuid;
    }

    public void setPDL_uuid(String pdl_uuid) {
        this.pdl_uuid = pdl_uuid;
    }

    public List<String> getLayers() {
        return layers;
    }

    public void setLayers(List<String> newLayers) {
        this.layers = newLayers;
    }

    @JsonProperty("PDLRef")
    public PDLRef getPDLRef() {
        return pdlRef;
    }

    public void setPDLRef(PDLRef pdlRef) {
        this.pdlRef = pdlRef;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Declared without static, so each instance is tied to the enclosing IntrusionPolicyEOData
     * that created it.
     */
    class PDLRef {
        private String revision;
        private String uuid;

        public PDLRef(String revision, String pdlUuid) {
            setUuid(pdlUuid);
            setRevision(revision);
        }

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
    }
}
