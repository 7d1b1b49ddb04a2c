/*
 * Records what to do with each kind of session that cannot be decrypted and with decryption
 * errors. Six session categories share one enum and all start at INHERIT_DEFAULT_ACTION;
 * decryption errors use a narrower enum and start at BLOCK. Each enum constant carries a lowercase
 * command token returned by getCommandToken, and every field is @NotNull, so null in any of them
 * fails validation.
 */
package com.cisco.ngfw.onbox.models.ssl;

import com.cisco.ngfw.onbox.models.NestedEntity;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

public class SSLUndecryptableActions extends NestedEntity {


    /**
     * Choices for an undecryptable session; for example BLOCK_WITH_RESET yields the token
     * "block_with_reset". Only this enum offers INHERIT_DEFAULT_ACTION and DO_NOT_DECRYPT.
     */
    public enum UndecryptableActionChoice implements Serializable {
        INHERIT_DEFAULT_ACTION("inherit_default_action"), DO_NOT_DECRYPT("do_not_decrypt"), BLOCK("block"),
        BLOCK_WITH_RESET("block_with_reset");

        private String commandToken;

        UndecryptableActionChoice(String commandToken) {
            this.commandToken = commandToken;
        }

        public String getCommandToken() {
            return commandToken;
        }
    }

    /**
     * Decryption errors allow only BLOCK or BLOCK_WITH_RESET, so neither INHERIT_DEFAULT_ACTION
     * nor DO_NOT_DECRYPT can be chosen for them.
     */
    public enum DecryptionErrorsChoice implements Serializable {
        BLOCK("block"), BLOCK_WITH_RESET("block_with_reset");

        private String commandToken;

        DecryptionErrorsChoice(String commandToken) {
            this.commandToken = commandToken;
        }

        public String getCommandToken() {
            return commandToken;
        }
    }

    /**
     * Each of the six categories below defaults to INHERIT_DEFAULT_ACTION, so a new instance holds
     * that choice for every category until a setter replaces it.
     */
    @NotNull
    private UndecryptableActionChoice compressedSession = UndecryptableActionChoice.INHERIT_DEFAULT_ACTION;
    @NotNull
    private UndecryptableActionChoice sslV2Session = UndecryptableActionChoice.INHERIT_DEFAULT_ACTION;
    @NotNull
    private UndecryptableActionChoice unknownCipherSuite = UndecryptableActionChoice.INHERIT_DEFAULT_ACTION;
    @NotNull
    private UndecryptableActionChoice unsupportedCipherSuite = UndecryptableActionChoice.INHERIT_DEFAULT_ACTION;
    @NotNull
    private UndecryptableActionChoice sessionNotCached = UndecryptableActionChoice.INHERIT_DEFAULT_ACTION;
    @NotNull
    private UndecryptableActionChoice handShakeErrors = UndecryptableActionChoice.INHERIT_DEFAULT_ACTION;
    /**
     * The only field not starting at INHERIT_DEFAULT_ACTION, since its enum lacks that value; it
     * starts at BLOCK instead.
     */
    @NotNull
    private DecryptionErrorsChoice decryptionErrors = DecryptionErrorsChoice.BLOCK;

    public UndecryptableActionChoice getCompressedSession() {
        return compressedSession;
    }

    /**
     * Setters store the value unchecked; a null passes here and is caught only when Bean
     * Validation runs.
     */
    public void setCompressedSession(UndecryptableActionChoice compressedSession) {
        this.compressedSession = compressedSession;
    }

    public UndecryptableActionChoice getSslV2Session() {
        return sslV2Session;
    }

    public void setSslV2Session(UndecryptableActionChoice sslV2Session) {
        this.sslV2Session = sslV2Session;
    }

    public UndecryptableActionChoice getUnknownCipherSuite() {
        return unknownCipherSuite;
    }

    public void setUnknownCipherSuite(UndecryptableActionChoice unknownCipherSuite) {
        this.unknownCipherSuite = unknownCipherSuite;
    }

    public UndecryptableActionChoice getUnsupportedCipherSuite() {
        return unsupportedCipherSuite;
    }

    public void setUnsupportedCipherSuite(UndecryptableActionChoice unsupportedCipherSuite) {
        this.unsupportedCipherSuite = unsupportedCipherSuite;
    }

    public UndecryptableActionChoice getSessionNotCached() {
        return sessionNotCached;
    }

    public void setSessionNotCached(UndecryptableActionChoice sessionNotCached) {
        this.sessionNotCached = sessionNotCached;
    }

    public UndecryptableActionChoice getHandShakeErrors() {
        return handShakeErrors;
    }

    public void setHandShakeErrors(UndecryptableActionChoice handShakeErrors) {
        this.handShakeErrors = handShakeErrors;
    }

    public DecryptionErrorsChoice getDecryptionErrors() {
        return decryptionErrors;
    }

    public void setDecryptionErrors(DecryptionErrorsChoice decryptionErrors) {
        this.decryptionErrors = decryptionErrors;
    }
}
