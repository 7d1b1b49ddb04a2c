/*
 * Serializable bean for a deployment status query: the transaction id asked about and a timestamp,
 * both of which read as 0 until set.
 */
package com.cisco.ngfw.messages.manager;

import java.io.Serializable;

/**
 * The manager's question for the status of one deployment transaction.
 */
public class QueryDeploymentStatus implements Serializable {
    private static final long serialVersionUID = 6101372585014286214L;

    /**
     * Primitive, unlike the boxed id of the rollback message, so it can never be absent.
     */
    private long transactionId;
    private long timestamp;

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
