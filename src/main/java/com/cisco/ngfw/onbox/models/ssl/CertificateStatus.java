/*
 * Nested entity describing a certificate condition as two three-way choices, validity and
 * self-signing, each defaulting to ANY; the inner enum gives each choice a lower-case token and
 * its logical opposite.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.models.NestedEntity;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class CertificateStatus extends NestedEntity {

    /**
     * Bean validation rejects an explicit null; leaving the field untouched keeps ANY.
     */
    @NotNull(message = "VAL.CertStatusIsValidNullCheck")
    private CertificateStatusChoice isValid = CertificateStatusChoice.ANY;
    @NotNull(message = "VAL.CertStatusSelfSignedNullCheck")
    private CertificateStatusChoice isSelfSigned = CertificateStatusChoice.ANY;

    public enum CertificateStatusChoice implements Serializable {
        YES("yes"),
        NO("no"),
        ANY("any");

        /**
         * The token is the lower-case word, for example "yes" for YES.
         */
        private String commandToken;
        CertificateStatusChoice(String token) {
            commandToken = token;
        }

        public String getCommandToken() {
            return commandToken;
        }

        /**
         * Compares tokens rather than identity: YES gives NO, NO gives YES, and ANY maps to itself
         * since it has no opposite.
         */
        public CertificateStatusChoice getInvertedChoice() {
            if (YES.getCommandToken().equals(commandToken)) {
                return NO;
            } else if (NO.getCommandToken().equals(commandToken)) {
                return YES;
            } else {
                return ANY;
            }
        }
    }

    public CertificateStatusChoice getIsValid() {
        return isValid;
    }

    public void setIsValid(CertificateStatusChoice isValid) {
        this.isValid = isValid;
    }

    public CertificateStatusChoice getIsSelfSigned() {
        return isSelfSigned;
    }

    public void setIsSelfSigned(CertificateStatusChoice isSelfSigned) {
        this.isSelfSigned = isSelfSigned;
    }
}
