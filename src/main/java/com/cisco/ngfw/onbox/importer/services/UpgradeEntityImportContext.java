package com.cisco.ngfw.onbox.importer.services;

import com.cisco.ngfw.onbox.backend.services.configdb.IdEntityImportContext;

/**
 * Context class that is used during db entity import during upgrade import
 * This class is used during upgrade processing to pass context data when importing
 *   a particular object type (e.g. policy object, network object, etc)
 * Individual entity import service can override it to extend the context
 *   to include entity specific fields and references to services, etc.
 * 
 */
public class UpgradeEntityImportContext extends IdEntityImportContext {
        
    /**
     * Versions stay null until set; the rules path starts as "./", the same value the importer
     * uses when no rules path is given.
     */
    public String getSourceVersion() {
        return sourceVersion;
    }

    public void setSourceVersion(String sourceVersion) {
        this.sourceVersion = sourceVersion;
    }

    public String getDestinationVersion() {
        return destinationVersion;
    }

    public void setDestinationVersion(String destinationVersion) {
        this.destinationVersion = destinationVersion;
    }

    public String getRulesPath() {
        return rulesPath;
    }

    public void setRulesPath(String rulesPath) {
        this.rulesPath = rulesPath;
    }
           
    private String sourceVersion = null;
        
    private String destinationVersion = null;
        
    private String rulesPath = "./";
}
