/*
 * Carries the persisted settings and progress for a node's automatic rejoin: a maximum retry
 * count, a wait time, the current retry number, and restart and cluster-enabled flags. StateStore
 * saves and loads it as the NODE_AUTO_REJOIN_STATE JSON file, so the no-argument constructor and
 * the getter and setter pairs are what Jackson uses.
 */
package com.cisco.ngfw.configdispatcher.store;

public class NodeAutoRejoinState extends StoredObject {
    private int maxRetryCount;
    private int retryWaitTime;
    private int currentRetry;
    private boolean isRestart;
    private boolean isClusterEnabled;

    public NodeAutoRejoinState() {
    }

    public NodeAutoRejoinState(int maxRetryCount, int retryWaitTime, int currentRetry, boolean isRestart, boolean isClusterEnabled) {
        this.maxRetryCount = maxRetryCount;
        this.retryWaitTime = retryWaitTime;
        this.currentRetry = currentRetry;
        this.isRestart = isRestart;
        this.isClusterEnabled = isClusterEnabled;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public int getRetryWaitTime() {
        return retryWaitTime;
    }

    public void setRetryWaitTime(int retryWaitTime) {
        this.retryWaitTime = retryWaitTime;
    }

    public int getCurrentRetry() {
        return currentRetry;
    }

    public void setCurrentRetry(int currentRetry) {
        this.currentRetry = currentRetry;
    }

    /**
     * Under Jackson's bean naming this getter and setRestart map to a JSON property named restart,
     * and isClusterEnabled to clusterEnabled, since the private fields are not used directly.
     */
    public boolean isRestart() {
        return isRestart;
    }

    public void setRestart(boolean restart) {
        isRestart = restart;
    }

    public boolean isClusterEnabled() {
        return isClusterEnabled;
    }

    public void setClusterEnabled(boolean clusterEnabled) {
        isClusterEnabled = clusterEnabled;
    }
}
