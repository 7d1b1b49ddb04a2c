/*
 * Carries a connectivity test for a primary server and an optional secondary server, with three
 * certificate UUIDs and two topic subscription choices. Results come back as an overall status
 * code and message, a log message, and a status code and message for each server. Bean validation
 * guards only the request fields.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.Host;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.NotNull;

public class TestIdentityServicesEngineConnectivity extends OperationalEntity {
    @NotNull
    @Host
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String primaryISEServer = null;

    @Host
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String secondaryISEServer = null;

    /**
     * All three certificate UUIDs are required, with no format check beyond non-null.
     */
    @NotNull
    private  String ftdCertificateUUID;

    @NotNull
    private  String pxGridCertificateUUID;

    @NotNull
    private  String mntCertificateUUID;

    @NotNull
    private Boolean subscribeToSessionDirectoryTopic;

    @NotNull
    private Boolean subscribeToSxpTopic;

    /**
     * The status, log and per-server result fields carry no constraints.
     */
    private String statusCode;

    private String statusMessage;

    private String iseLogMessage;

    private String primaryStatusCode;

    private String primaryStatusMessage;

    private String secondaryStatusCode;

    private String secondaryStatusMessage;

    /**
     * These accessors spell "Ise" while the field spells "ISE". Keep both the getter and the
     * setter in step if either is renamed.
     */
    public String getPrimaryIseServer() {
        return primaryISEServer;
    }

    public void setPrimaryIseServer(String ipAddress) {
        this.primaryISEServer = ipAddress;
    }

    public String getSecondaryIseServer() {
        return secondaryISEServer;
    }

    public void setSecondaryIseServer(String ipAddress) {
        this.secondaryISEServer = ipAddress;
    }

    public String getFtdCertificateUUID() {
        return ftdCertificateUUID;
    }

    public void setFtdCertificateUUID(String ftdCertificateUUID) {
        this.ftdCertificateUUID = ftdCertificateUUID;
    }

    public String getPxGridCertificateUUID() {
        return pxGridCertificateUUID;
    }

    public void setPxGridCertificateUUID(String pxGridCertificateUUID) {
        this.pxGridCertificateUUID = pxGridCertificateUUID;
    }

    public String getMntCertificateUUID() {
        return mntCertificateUUID;
    }

    public void setMntCertificateUUID(String mntCertificateUUID) {
        this.mntCertificateUUID = mntCertificateUUID;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getIseLogMessage() {
        return iseLogMessage;
    }

    public void setIseLogMessage(String iseLogMessage) {
        this.iseLogMessage = iseLogMessage;
    }

    public String getPrimaryStatusMessage() {
        return primaryStatusMessage;
    }

    /**
     * Stores the argument into primaryStatusMessage, whatever the parameter's name.
     */
    public void setPrimaryStatusMessage(String secondaryStatusMessage) {
        this.primaryStatusMessage = secondaryStatusMessage;
    }
    public String getPrimaryStatusCode() {
        return primaryStatusCode;
    }

    /**
     * Stores the argument into primaryStatusCode, whatever the parameter's name.
     */
    public void setPrimaryStatusCode(String secondaryStatusCode) {
        this.primaryStatusCode = secondaryStatusCode;
    }

    public String getSecondaryStatusCode() {
        return secondaryStatusCode;
    }

    public void setSecondaryStatusCode(String secondaryStatusCode) {
        this.secondaryStatusCode = secondaryStatusCode;
    }

    public String getSecondaryStatusMessage() {
        return secondaryStatusMessage;
    }

    public void setSecondaryStatusMessage(String secondaryStatusMessage) {
        this.secondaryStatusMessage = secondaryStatusMessage;
    }

    public Boolean getSubscribeToSessionDirectoryTopic() {
        return subscribeToSessionDirectoryTopic;
    }

    public void setSubscribeToSessionDirectoryTopic(Boolean subscribeToSessionDirectoryTopic) {
        this.subscribeToSessionDirectoryTopic = subscribeToSessionDirectoryTopic;
    }

    public Boolean getSubscribeToSxpTopic() {
        return subscribeToSxpTopic;
    }

    public void setSubscribeToSxpTopic(Boolean subscribeToSxpTopic) {
        this.subscribeToSxpTopic = subscribeToSxpTopic;
    }
}
