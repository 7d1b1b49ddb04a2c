/*
 * Holds the response codes that connector replies are compared against, each read from a
 * connector.responseCode property when Spring creates this singleton bean. Package-private getters
 * expose the codes. The test-only setters overwrite a value on the shared instance, so the change
 * is seen by every caller afterwards; contextDeletion, contextList and generateToken have no
 * setter.
 */
package com.cisco.ngfw.onbox.external.sse;

import com.google.common.annotations.VisibleForTesting;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
class ResponseCodes {
    /**
     * Each placeholder must resolve to a value convertible to int, otherwise the bean cannot be
     * created.
     */
    @Value("${connector.responseCode.contextCreation}")
    private int contextCreationResponseCode;
    @Value("${connector.responseCode.statusOk}")
    private int contextResponseOk;
    @Value("${connector.responseCode.contextActivation}")
    private int contextActivationResponseCode;
    @Value("${connector.responseCode.contextStatus}")
    private int contextStatusResponseCode;
    @Value("${connector.responseCode.contextDeletion}")
    private int contextDeletionResponseCode;
    @Value("${connector.responseCode.contextList}")
    private int contextListResponseCode;
    @Value("${connector.responseCode.contextNotFound}")
    private int contextNotFoundResponseCode;
    @Value("${connector.responseCode.messageSent}")
    private int sendMessageSuccessResponseCode;
    @Value("${connector.responseCode.generateToken}")
    private int generateTokenSuccessResponseCode;
    @Value("${connector.responseCode.getTenant}")
    private int generateTenantSuccessResponseCode;
    @Value("${connector.responseCode.contextConflict}")
    private int connectorActivationConflictResponseCode;

    int contextCreationOk() {
        return contextCreationResponseCode;
    }

    /**
     * This returns the statusOk property, not a context-specific code.
     */
    int contextResponseOk() {
        return contextResponseOk;
    }

    int contextActivationOk() {
        return contextActivationResponseCode;
    }

    int contextStatusOk() {
        return contextStatusResponseCode;
    }

    int contextDeletionOk() {
        return contextDeletionResponseCode;
    }

    int contextListOk() {
        return contextListResponseCode;
    }

    int contextNotFound() {
        return contextNotFoundResponseCode;
    }

    int sendMessageSuccess() {
        return sendMessageSuccessResponseCode;
    }

    int generateTokenSuccess() {
        return generateTokenSuccessResponseCode;
    }

    int generateTenantSuccess() {
        return generateTenantSuccessResponseCode;
    }

    int connectorActivationConflict() {
        return connectorActivationConflictResponseCode;
    }

    @VisibleForTesting
    void setContextNotFound(int newValue) {
        // Test setters write straight into the injected field, replacing the property value until
        // the next write.
        this.contextNotFoundResponseCode = newValue;
    }

    @VisibleForTesting
    void setConnectorActivationConflict(int newValue) {
        this.connectorActivationConflictResponseCode = newValue;
    }

    @VisibleForTesting
    void setSendMessageSuccess(int newValue) {
        this.sendMessageSuccessResponseCode = newValue;
    }

    @VisibleForTesting
    void setContextActivationResponseCode(int newValue) {
        this.contextActivationResponseCode = newValue;
    }

    @VisibleForTesting
    void setContextResponseOk(int newValue) {
        this.contextResponseOk = newValue;
    }

    @VisibleForTesting
    void setContextCreationResponseCode(int newValue) {
        this.contextCreationResponseCode = newValue;
    }

    @VisibleForTesting
    void setContextStatusResponseCode(int newValue) {
        this.contextStatusResponseCode = newValue;
    }

    @VisibleForTesting
    void setConnectorTenancySuccessCode(int newValue) {
        // The tenancy setter writes the value that generateTenantSuccess returns, despite the
        // differing names.
        this.generateTenantSuccessResponseCode = newValue;
    }
}
