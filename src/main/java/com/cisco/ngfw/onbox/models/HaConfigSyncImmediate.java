package com.cisco.ngfw.onbox.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * JobExecution for config sync at the backup node from active.
 */
public class HaConfigSyncImmediate extends JobExecutionImmediate<JobHistoryHaConfigSync> {

    /**
     * The transaction id is kept out of JSON, so it is not sent in serialized job data.
     */
    @JsonIgnore
    private Long transactionId;

    /**
     * Defaults to false, but the constructor and setter may set it to null, and then isRestore
     * returns null.
     */
    private Boolean isRestore = false;

    /**
     * initalize the object with the values.
     *
     * @param transactionId the transaction id.
     * @param isRestore whether this is a restore.
     */
    public HaConfigSyncImmediate(Long transactionId, Boolean isRestore) {
        this.transactionId = transactionId;
        this.isRestore=isRestore;
    }

    public HaConfigSyncImmediate(){
        // default constructor
    }

    @Override
    public String getJobName() {
        return "Configuration import from Active node.";
    }

    @Override
    public Class<JobHistoryHaConfigSync> getJobHistoryEntityClass() {
        return JobHistoryHaConfigSync.class;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Returns a Boolean object, so callers that unbox it must handle null.
     */
    public Boolean isRestore() {
        return isRestore;
    }

    public void setIsRestore(Boolean isRestore) {
        this.isRestore = isRestore;
    }
}
