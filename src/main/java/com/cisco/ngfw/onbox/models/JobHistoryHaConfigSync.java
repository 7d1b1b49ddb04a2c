/*
 * Job history record for HA configuration sync that adds a database file name, a working tgz name,
 * a transaction id and a restore flag to the inherited job fields.
 */
package com.cisco.ngfw.onbox.models;

public class JobHistoryHaConfigSync extends JobHistoryEntity {

    private String dataBaseFileName;
    private String sruWorkingTgz;
    private Long transactionId;
    /**
     * flag to track if JobHistoryHaConfigSync job is for backup scenario or for restore scenario.
     */
    private Boolean isRestore = false;

    /**
     * Returns the Boolean wrapper, which starts false but is null if setIsRestore was given null,
     * so callers that unbox it need a non-null value.
     */
    public Boolean isRestore() {
        return isRestore;
    }

    public void setIsRestore(Boolean isRestore) {
        this.isRestore = isRestore;
    }

    public String getDataBaseFileName() {
        return dataBaseFileName;
    }

    public void setDataBaseFileName(String dataBaseFile) {
        this.dataBaseFileName = dataBaseFile;
    }

    public String getSruWorkingTgz() {
        return sruWorkingTgz;
    }

    public void setSruWorkingTgz(String sruWorkingTgz) {
        this.sruWorkingTgz = sruWorkingTgz;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }
}
