/*
 * Holds seven string properties describing an imported configuration file. Each has a plain getter
 * and setter with no validation or conversion, so any property that is never set reads back as
 * null.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

/**
 * Metadata extracted from an imported config file
 * 
 */
public class ImportMetadata {
    private String type;
    private String softwareVersion;
    private String apiVersion;
    /**
     * Kept as a plain String; nothing here parses or checks its format.
     */
    private String generatedOn;
    private String hardwareModel;
    private String configType;
    private String exportType;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getGeneratedOn() {
        return generatedOn;
    }

    public void setGeneratedOn(String generatedOn) {
        this.generatedOn = generatedOn;
    }

    public String getHardwareModel() {
        return hardwareModel;
    }

    public void setHardwareModel(String hardwareModel) {
        this.hardwareModel = hardwareModel;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }

}
