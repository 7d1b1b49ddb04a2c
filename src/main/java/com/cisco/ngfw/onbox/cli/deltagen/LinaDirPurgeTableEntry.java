package com.cisco.ngfw.onbox.cli.deltagen;

//--------------------------------------------------------------
// Table entry for deleting the contents of the directory
// pointed to by the lina dir path
//--------------------------------------------------------------

public class LinaDirPurgeTableEntry {

    /**
     * These values are stored as an int flag instead of a boolean, presumably so they fit the
     * table representation. Only 1 requests deletion of all content.
     */
    public static final int FLUSH_ALL_CONTENT = 1;
    public static final int DO_NOT_FLUSH_ALL_CONTENT = 0;

    //--------------------------------------------------------------
    // Directory path inside lina to be purged
    // e.g.:
    // lina_file_name : /mnt/disk0/ngfw/var/sf/vpnfw/
    //--------------------------------------------------------------

    private String linaDirPath;

    //--------------------------------------------------------------
    // Flag to delete all files inside the lina dir path above.
    //--------------------------------------------------------------

    private int deleteFlag = DO_NOT_FLUSH_ALL_CONTENT;

    /**
     * The no-arg constructor leaves the path null and the flag at DO_NOT_FLUSH_ALL_CONTENT.
     */
    public LinaDirPurgeTableEntry() {
    }

    /**
     * The flag is stored as given. Values other than the two constants are not rejected.
     */
    public LinaDirPurgeTableEntry(String linaDirPath, int deleteFlag) {
        this.linaDirPath = linaDirPath;
        this.deleteFlag = deleteFlag;
    }

    public String getLinaDirPath() {
        return linaDirPath;
    }

    public void setLinaDirPath(String linaDirPath) {
        this.linaDirPath = linaDirPath;
    }

    public int getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(int deleteFlag) {
        this.deleteFlag = deleteFlag;
    }
}
