/*
 * Holds one row of the entity info table as plain properties and converts between that bean and an
 * Object[] of column values. fromTableColValues reads eight positions by index. toTableColValues
 * writes those same eight in the same order, plus a ninth holding the lower-cased name, so the
 * column order has to match the table in both directions. featureIdAsMap parses the stored
 * featureId text with SqliteDbHandlerBase.EntityRow.parseQueryString.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.utils;

import com.cisco.ngfw.onbox.backend.services.configdb.SqliteDbHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This class represents a record in the entity info table.
 */
public class IdEntityInfoEntry {
   // ---------------------------------------------
    // Properties
    //---------------------------------------------

    private String uuid = null;

    /**
     * May be null, as may deployedNodeId; fromTableColValues leaves both null when their column is
     * null.
     */
    private Long nodeId = null;

    private Long deployedNodeId = null;

    private String modelClass = null;

    private String name = null;

    private String featureId = null;

    private String objectState = null;

    private boolean systemDefined = false;


    // ---------------------------------------------
    // Methods
    //---------------------------------------------

    /**
     * @return the uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * @param uuid the uuid to set
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * @return the nodeId
     */
    public Long getNodeId() {
        return nodeId;
    }

    /**
     * @param nodeId the nodeId to set
     */
    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * @return the deployedNodeId
     */
    public Long getDeployedNodeId() {
        return deployedNodeId;
    }

    /**
     * @param deployedNodeId the deployedNodeId to set
     */
    public void setDeployedNodeId(Long deployedNodeId) {
        this.deployedNodeId = deployedNodeId;
    }

    /**
     * @return the modelClass
     */
    public String getModelClass() {
        return modelClass;
    }

    /**
     * @param modelClass the modelClass to set
     */
    public void setModelClass(String modelClass) {
        this.modelClass = modelClass;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the featureId
     */
    public String getFeatureId() {
        return featureId;
    }

    /**
     * @param featureId the featureId to set
     */
    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    /**
     * @return the objectState
     */
    public String getObjectState() {
        return objectState;
    }

    /**
     * @param objectState the objectState to set
     */
    public void setObjectState(String objectState) {
        this.objectState = objectState;
    }

    /**
     * @return the systemDefined
     */
    public boolean isSystemDefined() {
        return systemDefined;
    }

    /**
     * @param systemDefined the systemDefined to set
     */
    public void setSystemDefined(boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    /**
     * Returns null, not an empty map, when featureId is null or ""; any other text is handed to
     * EntityRow for parsing.
     */
    public Map<String, String> featureIdAsMap() {
        if (StringUtils.isEmpty(featureId)) {
            return null;
        }
        return SqliteDbHandlerBase.EntityRow.parseQueryString(featureId);
    }

    /**
     * Expects at least eight values in table column order. Positions 0 (uuid) and 3 (modelClass)
     * are dereferenced without a null check, so a null there throws NullPointerException. The two
     * ids are parsed from their string form, so a non-numeric value throws NumberFormatException.
     */
    public static IdEntityInfoEntry fromTableColValues(Object[] colValues) {
        IdEntityInfoEntry entity = new IdEntityInfoEntry();
        entity.setUuid(colValues[0].toString());
        entity.setNodeId(colValues[1] == null ? null : new Long(colValues[1].toString()));
        entity.setDeployedNodeId(colValues[2] == null ? null : new Long(colValues[2].toString()));
        entity.setModelClass(colValues[3].toString());
        entity.setName(colValues[4] == null ? null : colValues[4].toString());
        entity.setFeatureId(colValues[5] == null ? null : colValues[5].toString());
        entity.setObjectState(colValues[6] == null ? null : colValues[6].toString());
        // Only the text "1" counts as true: Integer 1 gives "1" and so true, while null, "0" or
        // "true" all give false.
        entity.setSystemDefined(colValues[7] == null ? false : "1".equals(colValues[7].toString()));
        return entity;
    }

    /**
     * Node ids are written as strings, not Longs; fromTableColValues parses them back.
     */
    public static Object[] toTableColValues(IdEntityInfoEntry entity) {
        Object[] entityData = new Object[9];
        entityData[0] = entity.getUuid();
        entityData[1] = entity.getNodeId() == null ? null : entity.getNodeId().toString();
        entityData[2] = entity.getDeployedNodeId() == null ? null : entity.getDeployedNodeId().toString();
        entityData[3] = entity.getModelClass();
        entityData[4] = entity.getName();
        entityData[5] = entity.getFeatureId();
        entityData[6] = entity.getObjectState();
        // Writes 1 or 0, so reading the row back through fromTableColValues yields the same flag.
        entityData[7] = entity.isSystemDefined() ? new Integer(1) : new Integer(0);
        // Lower-cased copy of the name, for example "Inside_Net" becomes "inside_net"; null when
        // name is null. toLowerCase here uses the default locale.
        entityData[8] = entity.getName() == null ? null : entity.getName().toLowerCase();
        return entityData;
    }
}
