/*
 * Holds a plain record of one file deployed to lina, made of its name, the path of the generated
 * deployment file, the target path inside lina, and an MD5 sum of its content. Values are stored
 * exactly as given through the constructors or setters, with no checking, path building or hashing
 * done here.
 */
package com.cisco.ngfw.onbox.cli.deltagen;

//--------------------------------------------------------------
// Representation of a file deployed to lina.
//--------------------------------------------------------------

public class LinaFileDeploymentTableEntry {

    //--------------------------------------------------------------
    // Name of the file
    // e.g.:
    // 06bb7596-8cbf-5876-92ab-7b1c4751779d
    //--------------------------------------------------------------

    private String name;

    //--------------------------------------------------------------
    // Deployment file path e.g:
    // deployment_file_name : ONBOX_GEN_DIR/06bb7596-8cbf-5876-92ab-7b1c4751779d.crt
    //--------------------------------------------------------------
    private String deploymentFilePath;

    //--------------------------------------------------------------
    // File path inside lina where the deployed file will be placed
    // e.g.:
    // lina_file_name : /mnt/disk0/ngfw/var/sf/vpnfw/ffd79a82-ca0e-42ad-98af-3184c17b9004/06bb7596-8cbf-5876-92ab-7b1c4751779d.crt
    //--------------------------------------------------------------

    private String linaFilePath;

    //--------------------------------------------------------------
    // MD5 sum of the file content
    //--------------------------------------------------------------

    private String md5Sum;

    /**
     * Leaves all four fields null until the setters fill them.
     */
    public LinaFileDeploymentTableEntry() {
    }

    /**
     * Arguments are assigned in order with no null or format checks. Swapping the two path strings
     * would therefore go unnoticed here.
     */
    public LinaFileDeploymentTableEntry(String name, String deploymentFilePath, String linaFilePath, String md5Sum) {
        this.name = name;
        this.deploymentFilePath = deploymentFilePath;
        this.linaFilePath = linaFilePath;
        this.md5Sum = md5Sum;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeploymentFilePath() {
        return deploymentFilePath;
    }

    public void setDeploymentFilePath(String deploymentFilePath) {
        this.deploymentFilePath = deploymentFilePath;
    }

    public String getLinaFilePath() {
        return linaFilePath;
    }

    public void setLinaFilePath(String linaFilePath) {
        this.linaFilePath = linaFilePath;
    }

    /**
     * Returns the sum as stored, because nothing in this class computes it from file content or
     * checks it against that content.
     */
    public String getMd5Sum() {
        return md5Sum;
    }

    public void setMd5Sum(String md5Sum) {
        this.md5Sum = md5Sum;
    }
}
