/*
 * Holds a rule's revision, node id and preprocessor dependency names. The dependency array is
 * copied both when it is stored and when it is returned, so no caller can change the stored array
 * through a reference it holds.
 */
package com.cisco.ngfw.onbox.models;

/**
 * @brief Contains Model information for Intrusion Rule
 * 
 *
 */
public class IntrusionRuleInfo extends ConfigEntity {
    private Integer revision;
    private Long nodeId;
    /**
     * Null means no dependencies were given; it stays null rather than becoming an empty array.
     */
    private String[] preProcessorDependencies = null;
    
    /**
     * Leaves revision, nodeId and the dependency array all null.
     */
    public IntrusionRuleInfo() {
        super();
    }
    
    /**
     * Constructor
     * 
     * @param rev
     * @param nodeId
     * @param preProcessorDependency
     */
    public IntrusionRuleInfo(Integer rev, Long nodeId, String[] preProcessorDependency) {
        this.revision = rev;
        this.nodeId = nodeId;
        
        if (preProcessorDependency != null) {
            // The copy is shallow, but the String elements cannot be changed, so the stored list
            // is still fixed.
            this.preProcessorDependencies = preProcessorDependency.clone();
        } else {
            this.preProcessorDependencies = null;
        }
    }
    
    /**
     * @return revision
     */
    public Integer getRevision() {
        return revision;
    }
    
    /**
     * @param revision
     */
    public void setRevision(Integer revision) {
        this.revision = revision;
    }
    
    /**
     * @return nodeId
     */
    public Long getNodeId() {
        return nodeId;
    }
    
    /**
     * @param nodeId
     */
    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }
    
    /**
     * @return preProcessorDependencies
     */
    public String[] getPreProcessorDependencies() {
        if (preProcessorDependencies != null) {
            // Each call returns a fresh copy, so writing into the result does not affect this
            // object; a null field is returned as null.
            return this.preProcessorDependencies.clone();
        }
        
        return null;
    }
    
    /**
     * @param preProcessorDependency
     */
    public void setPreProcessorDependencies(String[] preProcessorDependency) {
        if (preProcessorDependency != null) {
            // The setter copies the array in the same way as the constructor, and null clears the
            // list.
            this.preProcessorDependencies = preProcessorDependency.clone();
        } else {
            this.preProcessorDependencies = null;
        }
    }
}
