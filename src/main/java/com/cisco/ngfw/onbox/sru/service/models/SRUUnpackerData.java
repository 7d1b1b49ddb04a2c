/*
 * Mutable holder for the results of unpacking an SRU package: module directory path and version,
 * configuration and completion file names, rule and object directories, and the SRU and snort
 * versions. Only the rule directory list has an initial value; every other field is null until its
 * setter runs.
 */
package com.cisco.ngfw.onbox.sru.service.models;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SRUUnpackerData {
    private String moduleDirPath;
    private String sruConfFile;
    /**
     * Starts as an empty list so callers can append without a null check, though the setter can
     * replace it with null.
     */
    private List<File> sruRuleDirectories = new ArrayList<>();
    private File sruObjectDirectory;
    private String sruVersion;
    private String snortVersion;
    private String sruCompleteFile;
    private String moduleVersion;

    public String getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(String moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public String getModuleDirPath() {
        return moduleDirPath;
    }

    public void setModuleDirPath(String moduleDirPath) {
        this.moduleDirPath = moduleDirPath;
    }

    public String getSruConfFile() {
        return sruConfFile;
    }

    public void setSruConfFile(String sruConfFile) {
        this.sruConfFile = sruConfFile;
    }

    /**
     * Returns the live list, so additions by the caller change this object's state.
     */
    public List<File> getSruRuleDirectories() {
        return sruRuleDirectories;
    }

    /**
     * Keeps the given reference rather than a copy, so later changes to that list show up here.
     */
    public void setSruRuleDirectories(List<File> sruRuleDirectories) {
        this.sruRuleDirectories = sruRuleDirectories;
    }

    public File getSruObjectDirectory() {
        return sruObjectDirectory;
    }

    public void setSruObjectDirectory(File sruObjectDirectory) {
        this.sruObjectDirectory = sruObjectDirectory;
    }

    public String getSruVersion() {
        return sruVersion;
    }

    public void setSruVersion(String sruVersion) {
        this.sruVersion = sruVersion;
    }

    public String getSnortVersion() {
        return snortVersion;
    }

    public void setSnortVersion(String snortVersion){
        this.snortVersion = snortVersion;
    }

    public String getSruCompleteFile(){
        return this.sruCompleteFile;
    }

    public void setSruCompleteFile(String sruCompleteFile){
        this.sruCompleteFile = sruCompleteFile;
    }
}
