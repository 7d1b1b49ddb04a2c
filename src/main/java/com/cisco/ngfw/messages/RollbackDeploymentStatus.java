package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;

import org.apache.log4j.Logger;

/**
 * Deployment status extended with the details of a rollback deployment
 */
public class RollbackDeploymentStatus extends DeploymentStatus {
    private static final Logger logger = LogUtil.getLogger(RollbackDeploymentStatus.class);
    private long rollbackTransactionId;
    private long rollbackLastTransactionId;
    private long rollbackStartTimestamp;
    private long rollbackEndTimestamp;
    private Status rollbackStatus;
    private String vdbInfo;
    private String sruCheckSum;

    public RollbackDeploymentStatus() {
    }

    /**
     * Copies the base fields one by one, so a field added to DeploymentStatus is dropped here
     * unless it is also copied. The rollback fields start at zero or null.
     */
    public RollbackDeploymentStatus(DeploymentStatus deploymentStatus) {
        this.setTransactionId(deploymentStatus.getTransactionId());
        this.setSequenceId(deploymentStatus.getSequenceId());
        this.setTimestamp(deploymentStatus.getTimestamp());
        this.setSequenceId(deploymentStatus.getSequenceId());
        this.setLinaOutput(deploymentStatus.getLinaOutput());
        this.setLog(deploymentStatus.getLog());
        this.setStatus(deploymentStatus.getStatus());
        this.setErrorCode(deploymentStatus.getErrorCode());
        this.setErrorString(deploymentStatus.getErrorString());
        this.setPosArguments(deploymentStatus.getPosArguments());
        this.setPhaseStatus(deploymentStatus.getPhaseStatus());
        this.setPhase(deploymentStatus.getPhase());
    }

    /**
     * Returns the rollback deploy execution id if this deployment is a part of a rollback
     * @return
     * rollback transaction id
     */
    public long getRollbackTransactionId() {
        return rollbackTransactionId;
    }

    /**
     * @param rollbackTransactionId
     * rollback deploy execution id.
     */
    public void setRollbackTransactionId(long rollbackTransactionId) {
        this.rollbackTransactionId = rollbackTransactionId;
    }

    /**
     * Returns the last deploy execution id for a deployment that is part of this rollback transaction
     * @return
     * last transaction id
     */
    public long getRollbackLastTransactionId() {
        return rollbackLastTransactionId;
    }

    /**
     * @param rollbackLastTransactionId
     * last deploy execution id
     */
    public void setRollbackLastTransactionId(long rollbackLastTransactionId) {
        this.rollbackLastTransactionId = rollbackLastTransactionId;
    }

    /**
     * @return
     * timestamp for start of rollback deployment
     */
    public long getRollbackStartTimestamp() {
        return rollbackStartTimestamp;
    }

    /**
     * @param rollbackStartTimestamp
     * timestamp for start of rollback deployment
     */
    public void setRollbackStartTimestamp(long rollbackStartTimestamp) {
        this.rollbackStartTimestamp = rollbackStartTimestamp;
    }

    /**
     * @return
     * timestamp for rollback when deployment is complete
     */
    public long getRollbackEndTimestamp() {
        return rollbackEndTimestamp;
    }

    /**
     * @param rollbackEndTimestamp
     * timestamp for rollback when deployment is complete
     */
    public void setRollbackEndTimestamp(long rollbackEndTimestamp) {
        this.rollbackEndTimestamp = rollbackEndTimestamp;
    }

    /**
     * @return
     * status of rollback deployment
     */
    public Status getRollbackStatus() {
        return rollbackStatus;
    }

    /**
     * @param rollbackStatus
     * status of rollback deployment
     */
    public void setRollbackStatus(Status rollbackStatus) {
        this.rollbackStatus = rollbackStatus;
    }

    /**
     * current vdb info returned by lina
     *  {"successful":true,"version":642,"revision":"latest","timestamp":"2016-11-19 15:37:41"}
     * @return vdbInfo
     */
    public String getVdbInfo() {
        return vdbInfo;
    }

    /**
     * set vdb info
     * @param vdbInfo
     */
    public void setVdbInfo(String vdbInfo) {
        this.vdbInfo = vdbInfo;
    }

    /**
     * actual checksum for sru version
     * @return sruCheckSum
     */
    public String getSruCheckSum() {
        return sruCheckSum;
    }

    /**
     * set sru check sum
     * @param sruCheckSum
     */
    public void setSruCheckSum(String sruCheckSum) {
        this.sruCheckSum = sruCheckSum;
    }



}
